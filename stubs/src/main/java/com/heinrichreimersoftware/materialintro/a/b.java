// Stand-in for the material-intro library: the intro activity, which pages through the slides
// added with a(slide).
package com.heinrichreimersoftware.materialintro.a;

import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import de.melmemex.flatnote.R;

/**
 * Shows the slides that a subclass adds in its onCreate, one page each. Next goes to the next
 * slide and, on the last one, finishes the activity; back (the button or the key) goes to the
 * previous slide. The screen takes the current slide's background colour.
 */
public class b extends AppCompatActivity {

    private final List<com.heinrichreimersoftware.materialintro.c.b> slides = new ArrayList<>();
    private com.heinrichreimersoftware.materialintro.b.a binding;
    private FragmentPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subclass adds its slides anew in every onCreate, so the fragments of an earlier
        // instance are not restored: they could belong to other slides.
        super.onCreate(null);
        binding = DataBindingUtil.setContentView(this, R.layout.mi_activity_intro);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        binding.pager.setAdapter(adapter);
        binding.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update();
            }
        });
        binding.buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = binding.pager.getCurrentItem();
                if (position < slides.size() - 1) {
                    binding.pager.setCurrentItem(position + 1);
                } else {
                    finish();
                }
            }
        });
        update();
    }

    /** Adds a slide after the ones added so far. */
    public void a(@NonNull com.heinrichreimersoftware.materialintro.c.b slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        update();
    }

    @Override
    public void onBackPressed() {
        int position = binding.pager.getCurrentItem();
        if (position > 0) {
            binding.pager.setCurrentItem(position - 1);
        } else {
            super.onBackPressed();
        }
    }

    private void update() {
        int position = binding.pager.getCurrentItem();
        boolean last = position >= slides.size() - 1;
        binding.buttonBack.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        binding.buttonNext.setText(last ? R.string.mi_label_done : R.string.mi_label_next);
        if (position >= slides.size()) {
            return;
        }
        com.heinrichreimersoftware.materialintro.c.b slide = slides.get(position);
        if (slide.getBackground() != 0) {
            binding.getRoot().setBackgroundColor(ContextCompat.getColor(this, slide.getBackground()));
        }
        if (slide.getBackgroundDark() != 0 && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.getBackgroundDark()));
        }
    }
}
