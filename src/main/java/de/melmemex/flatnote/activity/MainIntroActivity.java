/*
 * Builds the intro in onCreate by calling a with objects made through chained calls that take
 * string, color, fragment and layout resources. The entries built with IntroWelcomeTitle and with
 * the closing text are added only while the FirstLaunch setting is true. The closing text is
 * IntroEnd on Marshmallow and later and IntroEndPreM before. FirstLaunch is set false at the end
 * of every onCreate, so later openings get only the four middle entries.
 */
package de.melmemex.flatnote.activity;

import android.os.Build;
import android.os.Bundle;

import com.heinrichreimersoftware.materialintro.a.b;
import com.heinrichreimersoftware.materialintro.c.d;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.SwipeTutorialFragment;

public class MainIntroActivity extends b {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FirstLaunch is read here and below before it is cleared at the end of this method, so
        // the opening and closing entries appear only on the first run.
        if (((MyApplication)getApplication()).getSettings().getBoolean("FirstLaunch"))
        a(new d.a()
                .c(R.string.IntroWelcomeTitle)
                .d(R.string.IntroWelcomeTut)
                .a(R.color.backGroundCardViewDark)
                .b(android.R.color.black)
                .a());

        a(new com.heinrichreimersoftware.materialintro.c.b.a()
                .b(R.color.backGroundCardViewDark)
                .c(android.R.color.black)
                .a(new SwipeTutorialFragment())
                .a());

        a(new com.heinrichreimersoftware.materialintro.c.b.a()
                .b(R.color.backGroundCardViewDark)
                .c(android.R.color.black)
                .a(R.layout.tutorial_fragment_tap_art)
                .a());

        a(new com.heinrichreimersoftware.materialintro.c.b.a()
                .b(R.color.backGroundCardViewDark)
                .c(android.R.color.black)
                .a(R.layout.tutorial_fragment_songinfo)
                .a());

        a(new com.heinrichreimersoftware.materialintro.c.b.a()
                .b(R.color.backGroundCardViewDark)
                .c(android.R.color.black)
                .a(R.layout.tutorial_fragment_menu)
                .a());


        // The SDK level chooses between the two closing texts. Both are added only while
        // FirstLaunch is still true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {



            if (((MyApplication)getApplication()).getSettings().getBoolean("FirstLaunch"))
           a(new d.a()
                    .d(R.string.IntroEnd)
                    .a(R.color.backGroundCardViewDark)
                    .b(android.R.color.black)
                    .a());

        }
        else {

            if (((MyApplication)getApplication()).getSettings().getBoolean("FirstLaunch"))
            a(new d.a()
                    .d(R.string.IntroEndPreM)
                    .a(R.color.backGroundCardViewDark)
                    .b(android.R.color.black)
                    .a());

        }

        ((MyApplication)getApplication()).getSettings().setBoolean("FirstLaunch", false);




    }


}
