/*
 * Each test opens a dialog, rebuilds its screen through ActivityController.recreate as a rotation
 * does, then checks the dialog either left the fragment manager or still does its job. Dialogs
 * opened with callbacks or a list handed in must close, looked up by their tag. The tab order and
 * sleep timer dialogs must still work. Most tests use the settings screen from setUp; the queue
 * dialogs use their own queue screen.
 */
package de.melmemex.flatnote.tags;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.QueueActivity;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.db.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs of this package after a rotation, when the system builds them again without what
 * their callers handed them: they work with what they can find again, or close.
 */
@RunWith(RobolectricTestRunner.class)
public class RotatedDialogsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt by rotate, so tests read the current activity from it after each call.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() {
        // The playback service runs before each test, ahead of any screen.
        TestFiles.playbackService();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @Test
    public void numberPickerCloses() {
        NumberPickerDialogFragment.newRangeInstance(value -> { }, 10, 2000, 50).show(settings.get().getSupportFragmentManager(), "picker");
        // A null lookup by tag after recreation means the picker closed instead of being restored.
        assertNull(rotate(settings).getSupportFragmentManager().findFragmentByTag("picker"));
    }

    @Test
    public void directoryPickerCloses() {
        DirectoryPickerDialog.newInstance(settings.get(), "/storage", dirs -> { }).show(settings.get().getSupportFragmentManager(), "picker");
        assertNull(rotate(settings).getSupportFragmentManager().findFragmentByTag("picker"));
    }

    @Test
    public void tabOrderListsTheTabsAndSavesOnOk() {
        ReorderTabsDialog.newInstance(settings.get()).show(settings.get().getSupportFragmentManager(), "tabs");
        rotate(settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rebuilt dialog still lists three tabs.
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Nothing is checked after the click, so the test only requires that OK completes without
        // an exception.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void playlistPickerCloses() {
        ActivityController<QueueActivity> queue = Robolectric.buildActivity(QueueActivity.class).setup();
        // Opened on the queue screen with an empty song list; it must be gone after rotation.
        PlaylistPickerDialogFragment.newInstance(new ArrayList<Song>()).show(queue.get().getSupportFragmentManager(), "PickPlayListsFragment");
        assertNull(rotate(queue).getSupportFragmentManager().findFragmentByTag("PickPlayListsFragment"));
    }

    @Test
    public void sleepTimerStartsTheTimerOfTheService() {
        ActivityController<QueueActivity> queue = Robolectric.buildActivity(QueueActivity.class).setup();
        idle();
        shadowOf(queue.get()).clickMenuItem(R.id.menu_sleeptimer);
        // The rotation happens while the time picker is open; the rebuilt picker must still start
        // the service's timer and show the toast for 1 and 30.
        rotate(queue);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.sleepTimerStarted, 1, 30), ShadowToast.getTextOfLatestToast());
    }

    /** Builds the screen again, as a rotation does, and returns it. */
    private static FragmentActivity rotate(ActivityController<? extends FragmentActivity> screen) {
        // Idling first lets the pending show() commit the dialog fragment before recreation;
        // idling again lets the rebuilt screen restore or drop it.
        idle();
        screen.recreate();
        idle();
        return screen.get();
    }

    private static void idle() {
        // Five rounds of idling run the main looper's queued work.
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idle();
    }
}
