/*
 * Robolectric tests, run with native graphics so bitmaps keep real pixels, of the dialogs that
 * list, show and delete downloaded album art. setUp writes two blue PNGs of 300 and 150 px in
 * separate folders and gets the playback service. It then opens the settings screen, finds the row
 * labelled with the album-art setting and clicks its nearest clickable ancestor, and keeps the
 * window's decor view as the page. Stored paths are written with
 * AlbumArtDownloader.saveDownloadedArts and read back with loadDownloadedArts. The tests drive the
 * chooser, the viewer and the delete-all confirmation through ShadowDialog's latest dialog, idling
 * after each step.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.tags.AlbumArtDialogs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloaded-art dialogs, opened from the album art page of the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtDialogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File first, second;
    private View page;
    /**
     * Kept so a test can save the screen's state and destroy it.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        first = png(tmp.newFolder("A"), "Alpha - First.png", 300);
        second = png(tmp.newFolder("B"), "Beta - Second-small.png", 150);
        TestFiles.playbackService();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        View row = find(settings.get().getWindow().getDecorView(), context.getString(R.string.SettingsAlbumart));
        // The label text itself has no click listener, so the loop climbs to the first ancestor
        // that has one. A null from find() would throw here.
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        idle();
        page = settings.get().getWindow().getDecorView();
    }

    @Test
    public void chooserListsTheDownloadedFilesAndTheViewerShowsOneAndDeletesIt() throws Exception {
        // With nothing stored, the chooser lists only the None string.
        assertEquals(Arrays.asList(context.getString(R.string.None)), openChooser());
        ShadowDialog.getLatestDialog().dismiss();

        // Wrapped in a new ArrayList so the stored list is a list the code can change.
        AlbumArtDownloader.saveDownloadedArts(context, new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())));
        assertEquals(Arrays.asList("Alpha - First.png", "Beta - Second-small.png"), openChooser());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        idle();
        AlertDialog viewer = (AlertDialog) ShadowDialog.getLatestDialog();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.ArtDialogView)).getDrawable()).getBitmap();
        // A width of 150 and a blue first pixel show that the viewer holds that file's own bitmap.
        assertEquals(150, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(0, 0));

        // The negative button deletes the shown file; only that file leaves the disk and the
        // stored list.
        viewer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(Arrays.asList(first.getPath()), AlbumArtDownloader.loadDownloadedArts(context));
    }

    @Test
    public void viewerThatANewProcessRestoresDeletesWithoutItsChooser() throws Exception {
        AlbumArtDownloader.saveDownloadedArts(context, new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())));
        openChooser();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        idle();
        Bundle state = new Bundle();
        // The state is saved while the viewer is open, and the activity is then torn down.
        settings.saveInstanceState(state).pause().stop().destroy();
        // A new process starts with the first values of the dialogs' shared fields.
        Field paths = AlbumArtDialogs.class.getDeclaredField("artPaths");
        paths.setAccessible(true);
        paths.set(null, null);
        Field path = AlbumArtDialogs.class.getDeclaredField("currentArtPath");
        path.setAccessible(true);
        path.set(null, "");
        // A new settings activity restored from the bundle brings the viewer back on its own.
        Robolectric.buildActivity(SettingsActivity.class).setup(state);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList(first.getPath(), second.getPath()), AlbumArtDownloader.loadDownloadedArts(context));
    }

    @Test
    public void deleteAllRemovesEveryDownloadedFile() throws Exception {
        AlbumArtDownloader.saveDownloadedArts(context, new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())));
        // The confirmation's message must be the label followed by "?"; confirming removes both
        // files and empties the stored list.
        page.findViewById(R.id.rippleFrame_deleteDownloaded).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.AlbumartDeleteDownloaded) + "?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(Collections.emptyList(), AlbumArtDownloader.loadDownloadedArts(context));
    }

    /** Opens the chooser from its row and returns the names it lists. */
    private ArrayList<String> openChooser() throws Exception {
        page.findViewById(R.id.rippleFrame_showDownloaded).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ArrayList<String> names = new ArrayList<>();
        // Collects each item's toString(). The chooser shows file names, while the stored entries
        // are full paths.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    /**
     * Fills the whole bitmap with blue so a check on any pixel sees Color.BLUE, and closes the
     * stream so the file is complete before it is read.
     */
    private static File png(File dir, String name, int size) throws Exception {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /**
     * Searches the view tree depth-first and returns the first TextView whose text matches
     * exactly, or null if none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * 20 rounds of draining the main looper with a 10 ms real sleep between them, so work posted
     * back from background threads gets run.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
