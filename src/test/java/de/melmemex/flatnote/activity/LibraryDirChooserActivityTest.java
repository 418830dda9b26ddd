/*
 * Robolectric test of the library-folder chooser activity. setUp makes Music and Podcasts folders
 * and a loose wav file under external storage, saves Music as the only media folder and gets the
 * playback service ready. The single test adds a folder through the picker dialog, removes one
 * with its clear button and then selects the whole storage. After each change it checks the shown
 * rows, the saved folder list and that the library service was started. Helpers idle the main
 * looper, read the row texts and wait for a picker row to appear.
 */
package de.melmemex.flatnote.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.service.MediaLibraryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryDirChooserActivityTest {
    private Application app;
    /**
     * storage is the external storage root; music and podcasts are folders directly under it, made
     * in setUp.
     */
    private File storage, music, podcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        music = new File(storage, "Music");
        podcasts = new File(storage, "Podcasts");
        music.mkdirs();
        podcasts.mkdirs();
        // A plain file beside the folders, so the later count check shows that the picker lists
        // only folders.
        new File(storage, "song.wav").createNewFile();
        // Music as the sole saved folder is what the first row check in the test expects.
        MediaUtils.saveMediaDirs(app, new ArrayList<>(Arrays.asList(music.getPath())));
        TestFiles.playbackService();
    }

    private static void idle() {
        // Moves the fake clock on by 50 ms and runs every main-looper task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Reads the folder name of each child row in layout order, which the test compares to the
     * saved list's order.
     */
    private static List<String> rows(ViewGroup folders) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getChildCount(); i++)
            names.add(((TextView) folders.getChildAt(i).findViewById(R.id.textView_dirName)).getText().toString());
        return names;
    }

    /** Asserts that the library service was started since the last call, and forgets the starts. */
    private void assertScanStarted() {
        // getNextStartedService hands out the oldest start not yet read, so this checks the first
        // start since the last drain.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(MediaLibraryService.class.getName(), scan.getComponent().getClassName());
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /**
     * Finds the picker row with this file name, idling the looper on each check so rows bound
     * later can appear; the one-slot array lets the lambda pass the row out, and if several rows
     * match, the last one wins.
     */
    private static View pickerRow(RecyclerView list, String name) throws Exception {
        View[] row = {null};
        TestFiles.await(() -> {
            idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textView_fileName)).getText().toString()))
                    row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    @Test
    public void addsRemovesAndSelectsEverythingAndEachChangeSavesTheListAndStartsAScan() throws Exception {
        // setup() runs the activity through create, start and resume, so the saved folders are
        // already shown when it returns.
        ActivityController<LibraryDirChooserActivity> controller = Robolectric.buildActivity(LibraryDirChooserActivity.class).setup();
        LibraryDirChooserActivity activity = controller.get();
        ViewGroup folders = activity.findViewById(R.id.linearLayout);
        assertEquals(Arrays.asList(music.getPath()), rows(folders));
        // Opening the chooser on its own starts a scan.
        assertScanStarted();

        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // Tapping the row enters the storage root; ticking the Podcasts box then selects that
        // folder.
        pickerRow(list, "Internal storage").findViewById(R.id.rippleFrame).performClick();
        ((CheckBox) pickerRow(list, "Podcasts").findViewById(R.id.checkBox)).performClick();
        assertEquals(storage.listFiles(File::isDirectory).length, list.getAdapter().getItemCount());
        // Confirming appends Podcasts after the already saved Music.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(music.getPath(), podcasts.getPath()), rows(folders));
        assertEquals(Arrays.asList(music.getPath(), podcasts.getPath()), MediaUtils.loadMediaDirs(app));
        assertScanStarted();

        // The first row is Music, so its clear button leaves Podcasts alone.
        folders.getChildAt(0).findViewById(R.id.imageButton_clearButton).performClick();
        assertEquals(Arrays.asList(podcasts.getPath()), rows(folders));
        assertEquals(Arrays.asList(podcasts.getPath()), MediaUtils.loadMediaDirs(app));
        assertScanStarted();

        // Selecting everything replaces the whole list with the storage root alone.
        activity.findViewById(R.id.selectEverythingFrame).performClick();
        assertEquals(Arrays.asList(storage.getPath()), MediaUtils.loadMediaDirs(app));
        assertScanStarted();
        // The rows are read only after the looper has run, because they are updated after the list
        // is saved.
        idle();
        assertEquals(Arrays.asList(storage.getPath()), rows((ViewGroup) controller.get().findViewById(R.id.linearLayout)));
    }
}
