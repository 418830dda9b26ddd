// Stand-in for the material-intro library: a simple slide (title and description), built by d.a.
package com.heinrichreimersoftware.materialintro.c;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melmemex.flatnote.R;

/** A slide whose fragment shows a title and a description (string resources; 0 hides one). */
public class d extends b {

    d(@StringRes int title, @StringRes int description, @ColorRes int background, @ColorRes int backgroundDark) {
        super(SlideFragment.of(title, description), background, backgroundDark);
    }

    /** Builder: c sets the title, d the description, a and b the colours, a() builds. */
    public static class a {

        private int title;
        private int description;
        private int background;
        private int backgroundDark;

        public a c(@StringRes int title) {
            this.title = title;
            return this;
        }

        public a d(@StringRes int description) {
            this.description = description;
            return this;
        }

        public a a(@ColorRes int background) {
            this.background = background;
            return this;
        }

        public a b(@ColorRes int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public d a() {
            return new d(title, description, background, backgroundDark);
        }
    }

    /**
     * Shows the texts in mi_fragment_simple_slide_scrollable, so a long text still fits a small or
     * landscape screen.
     */
    public static class SlideFragment extends Fragment {

        private static final String TITLE = "title";
        private static final String DESCRIPTION = "description";

        static SlideFragment of(@StringRes int title, @StringRes int description) {
            Bundle args = new Bundle();
            args.putInt(TITLE, title);
            args.putInt(DESCRIPTION, description);
            SlideFragment fragment = new SlideFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            com.heinrichreimersoftware.materialintro.b.c binding =
                    DataBindingUtil.inflate(inflater, R.layout.mi_fragment_simple_slide_scrollable, container, false);
            show(binding.title, getArguments().getInt(TITLE));
            show(binding.description, getArguments().getInt(DESCRIPTION));
            return binding.getRoot();
        }

        private static void show(TextView view, @StringRes int text) {
            if (text == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }
    }
}
