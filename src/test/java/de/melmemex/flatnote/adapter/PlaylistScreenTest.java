package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.PlaylistActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlists screen's list (rename) and its song picker (filter). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PlaylistScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File folder, road, trip;
    private PlaylistActivity activity;

    @Before
    public void setUp() throws Exception {
        File music = tmp.newFolder("Music");
        TestFiles.wav(music, "a.wav", 1, "Alpha", "Artist", "Album", "1");
        TestFiles.wav(music, "b.wav", 1, "Bravo", "Artist", "Album", "2");
        TestFiles.scan(context, music);
        TestFiles.playbackService();
        folder = new File(context.getFilesDir(), "playlists");
        folder.mkdirs();
        road = new File(folder, "Road.m3u");
        trip = new File(folder, "Trip.m3u");
        Files.write(road.toPath(), Collections.singletonList("/music/road.wav"));
        Files.write(trip.toPath(), Collections.singletonList("/music/trip.wav"));
        activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        TestFiles.await(() -> activity.isServiceBound());
    }

    private RecyclerView list() throws Exception {
        TestFiles.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView l = activity.findViewById(R.id.recycler);
            return l != null && l.getChildCount() > 0 && !l.isLayoutRequested();
        });
        return activity.findViewById(R.id.recycler);
    }

    /** Opens the row's menu, picks Rename and types the name, as the user would. */
    private void rename(String row, String name) throws Exception {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
            if (row.equals(((TextView) list.getChildAt(i).findViewById(R.id.textView_listnameName)).getText().toString()))
                list.getChildAt(i).findViewById(R.id.imageButton_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = TestFiles.topListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals("Rename"))
                menu.performItemClick(null, i, 0);
        type(name);
    }

    private static void type(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRenameWhoseSaveFailsKeepsTheOldFile() throws Exception {
        char[] longName = new char[300];
        Arrays.fill(longName, 'x');
        rename("Road", new String(longName));
        assertEquals(Arrays.asList("/music/road.wav"), Files.readAllLines(road.toPath()));
    }

    @Test
    public void aRenameToAnotherPlaylistsNameOrOutOfTheFolderIsRefused() throws Exception {
        rename("Road", "Trip");
        assertEquals(Arrays.asList("/music/trip.wav"), Files.readAllLines(trip.toPath()));
        assertTrue(road.exists());
        type("../Out");
        assertFalse(new File(context.getFilesDir(), "Out.m3u").exists());
        assertTrue(road.exists());
    }

    @Test
    public void filteringThePickedSongsClosesTheCursorItReplaces() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        type("Mix");
        SongListAdapter adapter = (SongListAdapter) list().getAdapter();
        Field cursor = SongListAdapter.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        Cursor all = (Cursor) cursor.get(adapter);
        adapter.setFilter("brav");
        assertTrue(all.isClosed());
        assertEquals(1, adapter.getItemCount());
    }
}
