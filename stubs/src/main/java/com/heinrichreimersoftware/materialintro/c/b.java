// Stand-in for the material-intro library: a slide that shows a fragment, built by b.a.
package com.heinrichreimersoftware.materialintro.c;

import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the intro: a fragment, the background colour behind it and the darker colour for
 * the status bar (colour resources; 0 leaves the colour as it is).
 */
public class b {

    private final Fragment fragment;
    @ColorRes
    private final int background;
    @ColorRes
    private final int backgroundDark;

    b(@NonNull Fragment fragment, @ColorRes int background, @ColorRes int backgroundDark) {
        this.fragment = fragment;
        this.background = background;
        this.backgroundDark = backgroundDark;
    }

    public Fragment getFragment() {
        return fragment;
    }

    @ColorRes
    public int getBackground() {
        return background;
    }

    @ColorRes
    public int getBackgroundDark() {
        return backgroundDark;
    }

    /** Builder: a(Fragment) or a(layout) sets the content, b and c the colours, a() builds. */
    public static class a {

        private Fragment fragment;
        private int background;
        private int backgroundDark;

        public a a(@NonNull Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        /** Shows the layout, inflated by a {@link LayoutFragment}. */
        public a a(@LayoutRes int layout) {
            Bundle args = new Bundle();
            args.putInt(LayoutFragment.LAYOUT, layout);
            fragment = new LayoutFragment();
            fragment.setArguments(args);
            return this;
        }

        public a b(@ColorRes int background) {
            this.background = background;
            return this;
        }

        public a c(@ColorRes int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public b a() {
            if (fragment == null) {
                throw new IllegalStateException("A fragment slide needs a fragment or a layout");
            }
            return new b(fragment, background, backgroundDark);
        }
    }

    /** Inflates the layout resource given in its arguments. */
    public static class LayoutFragment extends Fragment {

        static final String LAYOUT = "layout";

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(getArguments().getInt(LAYOUT), container, false);
        }
    }
}
