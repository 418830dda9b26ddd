/*
 * Hosts the settings pages in a single container inside the parent's now-playing layout, always
 * under the tag "SettingsFragment". onCreate adds the main page only when no fragment with that
 * tag exists, so a page restored after recreation is kept. setColors tints the app bar, remembers
 * the colours, and passes them to the current page if it is a ColorListener, while showFragment
 * swaps in another page and hands it the remembered colours straight away. Back on a subpage
 * returns to the main page; on the main page it either leaves or, when this is the task's root,
 * opens the library.
 */
package de.melmemex.flatnote.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.databinding.SettingsBinding;
import de.melmemex.flatnote.fragment.MainSettingsFragment;

public class SettingsActivity extends NowPlayingActivity
{
    private SettingsBinding settingsBinding;
    /**
     * The last colours passed to setColors, kept so showFragment can colour a new page; both stay
     * 0 until setColors first runs.
     */
    private int statusColor, targetColor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settingsBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_settings, getBinding().baseContainer, true);
        settingsBinding.setSettingsActivity(this);
        initLayout();
        setSupportActionBar(settingsBinding.toolbar);
        setTitle(R.string.SettingsTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager mgr = getSupportFragmentManager();

        // This tag is shared with showFragment, setColors and onBackPressed, which find the
        // current page by it.
        Fragment fg = mgr.findFragmentByTag("SettingsFragment");

        if (fg == null)
        {
            mgr.beginTransaction()
                    .add(R.id.container, MainSettingsFragment.newInstance(), "SettingsFragment")
                    .commit();
        }
    }

    @Override
    public void setColors(int primaryColor, int statusColor, boolean animated)
    {
        super.setColors(primaryColor, statusColor, animated);
        this.targetColor = primaryColor;
        this.statusColor = statusColor;
        int colorFrom = getPrimaryColor();
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, primaryColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                if (!((MyApplication) getApplication()).getSettings().getBoolean("TranslucentSkinEnabled"))
                    settingsBinding.appBar.setBackgroundColor((int) animator.getAnimatedValue());
                else
                {
                    if (((MyApplication) getApplication()).getSettings().getBoolean("DarkSkinEnabled"))
                        settingsBinding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    else
                    {
                        settingsBinding.appBar.setBackgroundColor(Color.BLACK);
                        settingsBinding.appBar.getBackground().setAlpha(64);
                    }
                    // Suppress shadow if background is translucent
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        settingsBinding.appBar.setElevation(0.0f);
                }
            }

        });
        colorAnimation.setDuration(animated ? 400 : 0);
        colorAnimation.start();

        // Only the page that currently holds the tag is told about the change.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        if (fragment != null && fragment instanceof ColorListener)
            ((ColorListener) fragment).onColorChanged(primaryColor, statusColor, animated);
    }

    public void showFragment(Fragment fragment)
    {
        // replace leaves exactly one page under the tag, and since nothing is added to the back
        // stack, going back between pages is handled by onBackPressed.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, fragment, "SettingsFragment")
                .commit();
        // The page receives colours without animation before its transaction has run, so its
        // onColorChanged must not need an attached view.
        if (fragment instanceof ColorListener)
            ((ColorListener) fragment).onColorChanged(targetColor, statusColor, false);
    }

    @Override
    public void onBackPressed()
    {
        // A subpage is identified by the tagged fragment not being a MainSettingsFragment; back
        // then shows a new main page instead of leaving the activity.
        if (getSupportFragmentManager().findFragmentByTag("SettingsFragment") instanceof MainSettingsFragment)
        {
            // With no activity below this one in the task, a plain back would close the app, so
            // the library is opened instead. Posting with 0 delay runs finish and startActivity on
            // a later pass of the main looper, after onBackPressed has returned.
            if (isTaskRoot())
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        Intent intent = new Intent(SettingsActivity.this, LibraryActivity.class);
                        finish();
                        startActivity(intent);
                    }

                }, 0);
            else
                super.onBackPressed();
        } else showFragment(MainSettingsFragment.newInstance());


    }


    public Toolbar getToolbar()
    {
        // Gives the settings pages access to this activity's toolbar.
        return settingsBinding.toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Other items go to the parent activity.
                return super.onOptionsItemSelected(item);
        }
    }

}
