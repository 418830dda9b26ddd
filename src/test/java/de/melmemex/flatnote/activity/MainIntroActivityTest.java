/*
 * Robolectric tests of the intro slides. Opened from LibraryActivity's help menu, the intro has
 * four slides starting with the swipe tutorial, and Next steps through them and finishes on the
 * last. A first launch gives six slides opening with the welcome and clears FirstLaunch. The third
 * test checks that the swipe picture's fade stops once the intro is closed. setUp pauses the
 * choreographer, and the idle helper moves the fake clock on 50 ms at a time.
 */
package de.melmemex.flatnote.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.fragment.SwipeTutorialFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainIntroActivityTest {
    private Application app;
    private Settings2 settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = ((MyApplication) app).getSettings();
        // The swipe tutorial fades its picture in and out for ever: frames run only as the
        // clock is moved on, so that the looper ever comes to rest.
        ShadowChoreographer.setPaused(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void theHelpMenuShowsTheTutorialSlidesAndNextFinishesTheIntro() throws Exception {
        // FirstLaunch is off, so LibraryActivity does not send the user into the intro on its own
        // and the help menu is the only way in.
        settings.setBoolean("FirstLaunch", false);
        TestFiles.playbackService();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(library).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(library).getNextStartedActivity();
        assertEquals(MainIntroActivity.class.getName(), help.getComponent().getClassName());

        MainIntroActivity intro = Robolectric.buildActivity(MainIntroActivity.class, help).setup().get();
        idle();
        ViewPager pager = intro.findViewById(R.id.mi_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(intro.getSupportFragmentManager().getFragments().get(0) instanceof SwipeTutorialFragment);
        Button next = intro.findViewById(R.id.mi_button_next);
        // Three taps move from slide 0 to slide 3, the last; only the fourth tap finishes the
        // intro.
        for (int i = 0; i < 3; i++) {
            next.performClick();
            idle();
        }
        assertEquals(3, pager.getCurrentItem());
        assertFalse(intro.isFinishing());
        next.performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void theFirstLaunchAddsTheWelcomeAndEndSlidesOnce() throws Exception {
        // With FirstLaunch not cleared, the intro adds a welcome and an end slide to the four
        // tutorial slides, giving six.
        MainIntroActivity intro = Robolectric.buildActivity(MainIntroActivity.class).setup().get();
        idle();
        assertEquals(6, ((ViewPager) intro.findViewById(R.id.mi_pager)).getAdapter().getCount());
        assertEquals("Welcome to Flatnote", ((TextView) intro.findViewById(R.id.mi_title)).getText().toString());
        // FirstLaunch is cleared, so a later opening shows only the four slides.
        assertFalse(settings.getBoolean("FirstLaunch"));
    }

    @Test
    public void theSwipePictureStopsFadingOnceTheIntroIsClosed() {
        settings.setBoolean("FirstLaunch", false);
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        idle();
        View picture = controller.get().findViewById(R.id.imageView_slr);
        // After the activity is destroyed, 200 idles move the clock on 10 seconds; the picture
        // must then be at full opacity, not partway through a fade.
        controller.pause().stop().destroy();
        for (int i = 0; i < 200; i++)
            idle();
        assertEquals(1f, picture.getAlpha(), 0f);
    }
}
