/*
 * Tests the playlist screen under Robolectric: the list of smart lists and .m3u files, creating,
 * renaming and deleting playlists, picking songs, and reordering, swiping and the entry menu
 * inside an opened playlist. setUp writes three WAV files, registers a 2000 ms duration for each
 * with the shadow media player, scans them into the library and prepares the playlists folder
 * under the app's files directory. The helpers drive the screen as a user would. open() waits for
 * the service binding, and list(), rows() and row() poll the fragment tagged "Fragment" until its
 * RecyclerView settles. popup() and name() answer the popup menu and the name dialog, and
 * gesture() feeds raw touch events. Assertions check both the rows on screen and the lines written
 * to the .m3u files.
 */
package de.melmemex.flatnote.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.adapter.SongListAdapter;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.fragment.PlaylistPickSongsFragment;
import de.melmemex.flatnote.fragment.PlaylistsFragment;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen qualifier gives the list room to lay out every row that is asserted on, since
 * rows() reads only the RecyclerView's laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PlaylistActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    /**
     * Kept so the tests can check the current song, the playlist name and the queue after playing
     * from this screen.
     */
    private MediaPlaybackService service;
    /**
     * Paths of Alpha, Bravo and Charlie in that order; tests index into it (0, 1, 2) to write and
     * check .m3u lines.
     */
    private final List<String> paths = new ArrayList<>();
    private File playlists;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File music = tmp.newFolder("Music");
        for (String t : new String[]{"Alpha", "Bravo", "Charlie"}) {
            // Each file carries its own title, which is what the song rows show and what the
            // smart-list SQL in one test matches on.
            File f = TestFiles.wav(music, t + ".wav", 2, t, "Artist", "Album", "1");
            // The shadow media player cannot read real files, so a 2000 ms duration is registered
            // for each data source so that these songs can be prepared for playback.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
            paths.add(f.getPath());
        }
        // Puts the three files into the library, so they count as added and can be picked.
        TestFiles.scan(context, music);
        service = TestFiles.playbackService();
        playlists = new File(context.getFilesDir(), "playlists");
        // The folder may not exist yet; m3u() writes straight into it.
        playlists.mkdirs();
    }

    private PlaylistActivity open(Intent intent) throws Exception {
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        TestFiles.await(() -> activity.isServiceBound());
        return activity;
    }

    /**
     * Writes one playlist file named name.m3u, with each line followed by a newline; the lines are
     * used as given, so a missing path can be written too.
     */
    private File m3u(String name, String... lines) throws Exception {
        File f = new File(playlists, name + ".m3u");
        FileWriter w = new FileWriter(f);
        for (String l : lines)
            w.write(l + "\n");
        w.close();
        return f;
    }

    private static void idle() {
        // Advances the main looper by 20 ms of virtual time, so posted tasks and short delays run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static RecyclerView list(PlaylistActivity activity) throws Exception {
        // Fragment changes land asynchronously, so this idles and retries until the fragment's
        // view exists.
        TestFiles.await(() -> {
            idle();
            return activity.getSupportFragmentManager().findFragmentByTag("Fragment").getView() != null;
        });
        // Looked up again rather than cached, because the fragment under this tag is replaced as
        // the screen changes.
        return activity.getSupportFragmentManager().findFragmentByTag("Fragment").getView().findViewById(R.id.recycler);
    }

    /** The texts of one view of each row of the screen's list, once the list shows rows. */
    private static List<String> rows(PlaylistActivity activity, int textId) throws Exception {
        RecyclerView list = list(activity);
        List<String> texts = new ArrayList<>();
        // Rereads the texts on each pass and clears the list first, so only the pass where layout
        // and animation have both finished is returned.
        TestFiles.await(() -> {
            idle();
            texts.clear();
            for (int i = 0; i < list.getChildCount(); i++)
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            return !list.isLayoutRequested() && !list.isAnimating();
        });
        return texts;
    }

    private static View row(PlaylistActivity activity, int textId, String text) throws Exception {
        // The index among the laid-out children is also the child index, so the same position
        // gives back the row's view.
        int i = rows(activity, textId).indexOf(text);
        assertTrue(text, i >= 0);
        return list(activity).getChildAt(i);
    }

    /** Clicks the entry of the popup menu that is open now, as the user would. */
    private static void popup(String title) throws Exception {
        idle();
        ListView list = TestFiles.topListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title))
                list.performItemClick(null, i, 0);
        idle();
    }

    /** Types the name into the open name dialog and presses OK. */
    private static void name(String name) {
        // The latest dialog is the name dialog that is currently open; pressing OK may close it or
        // open a new one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsTheSmartListsAndTheFilesThenCreatesRenamesAndRemovesOne() throws Exception {
        // One path exists and one does not; the row below shows "Tracks: 1", so the missing entry
        // is not counted.
        m3u("Old", paths.get(0), "/gone/missing.wav");
        PlaylistActivity activity = open(new Intent(context, PlaylistActivity.class));
        // The four smart lists come first in a fixed order, before the files; "Recently added"
        // counts all 3 freshly scanned songs.
        assertEquals(Arrays.asList("Recently added", "Favorites", "Most played", "Most skipped", "Old"),
                rows(activity, R.id.textView_listnameName));
        assertEquals(Arrays.asList("Tracks: 3", "Tracks: 0", "Tracks: 0", "Tracks: 0", "Tracks: 1"),
                rows(activity, R.id.textView_trackCount));

        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // A blank name is rejected with a toast, and a new, still showing dialog replaces the
        // first one.
        name("  ");
        assertEquals("Please enter a valid name.", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name of an existing playlist is refused with another dialog, and Old.m3u keeps both
        // of its lines.
        name("Old");
        assertNotSame(second, ShadowDialog.getLatestDialog());
        assertEquals(2, Files.readAllLines(new File(playlists, "Old.m3u").toPath()).size());
        // A valid name creates the file and switches straight to picking songs.
        name("Road");
        assertTrue(new File(playlists, "Road.m3u").exists());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Fragment") instanceof PlaylistPickSongsFragment);
        // Picked in the order Charlie, Alpha, which is the order the file is expected to hold.
        row(activity, R.id.textView_songName, "Charlie").findViewById(R.id.rippleFrame).performClick();
        row(activity, R.id.textView_songName, "Alpha").findViewById(R.id.rippleFrame).performClick();

        // The first back saves the picks and shows the playlist's songs; the second back returns
        // to the list of playlists.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList(paths.get(2), paths.get(0)), Files.readAllLines(new File(playlists, "Road.m3u").toPath()));
        assertEquals(Arrays.asList("Charlie", "Alpha"), rows(activity, R.id.textView_songName));
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Fragment") instanceof PlaylistsFragment);

        row(activity, R.id.textView_listnameName, "Road").findViewById(R.id.imageButton_menu).performClick();
        popup("Rename");
        name("Trip");
        // A rename moves the contents to the new file and removes the old file.
        assertFalse(new File(playlists, "Road.m3u").exists());
        assertEquals(Arrays.asList(paths.get(2), paths.get(0)), Files.readAllLines(new File(playlists, "Trip.m3u").toPath()));
        assertTrue(rows(activity, R.id.textView_listnameName).contains("Trip"));

        row(activity, R.id.textView_listnameName, "Trip").findViewById(R.id.imageButton_menu).performClick();
        popup("Delete");
        assertFalse(new File(playlists, "Trip.m3u").exists());
        assertFalse(rows(activity, R.id.textView_listnameName).contains("Trip"));
    }

    @Test
    public void theRowsOfTheListTakeTheScreensColor() throws Exception {
        m3u("Road", paths.get(0));
        PlaylistActivity activity = open(new Intent(context, PlaylistActivity.class));
        View road = row(activity, R.id.textView_listnameName, "Road").findViewById(R.id.rippleFrame);
        // The first colour passed is what the row's button background is expected to take.
        activity.setColors(0xFF336699, 0xFF112233, false);
        assertEquals(0xFF336699, ((ColorDrawable) road.findViewById(R.id.buttonBackground).getBackground()).getColor());
    }

    @Test
    public void aRenameToAnotherPlaylistsNameOutOfTheFolderOrThatCannotBeSavedKeepsTheFiles() throws Exception {
        File road = m3u("Road", paths.get(0));
        File trip = m3u("Trip", paths.get(1));
        PlaylistActivity activity = open(new Intent(context, PlaylistActivity.class));
        row(activity, R.id.textView_listnameName, "Road").findViewById(R.id.imageButton_menu).performClick();
        popup("Rename");
        // Trip already exists, so this rename leaves Trip.m3u untouched; the next two names then
        // go into the dialog that is still open.
        name("Trip");
        assertEquals(Arrays.asList(paths.get(1)), Files.readAllLines(trip.toPath()));
        // A name that climbs out of the folder must not create a file beside it.
        name("../Out");
        assertFalse(new File(context.getFilesDir(), "Out.m3u").exists());
        // 300 characters, a name too long for a file to be saved; Road.m3u keeps its one line.
        char[] longName = new char[300];
        Arrays.fill(longName, 'x');
        name(new String(longName));
        assertEquals(Arrays.asList(paths.get(0)), Files.readAllLines(road.toPath()));
    }

    @Test
    public void filteringThePickedSongsClosesTheCursorItReplaces() throws Exception {
        PlaylistActivity activity = open(new Intent(context, PlaylistActivity.class));
        shadowOf(activity).clickMenuItem(R.id.action_add);
        name("Mix");
        SongListAdapter adapter = (SongListAdapter) list(activity).getAdapter();
        // Reflection reads the adapter's private cursor before filtering, so the test can check
        // that the replaced cursor gets closed.
        Field cursor = SongListAdapter.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        Cursor all = (Cursor) cursor.get(adapter);
        // "brav" matches only Bravo, leaving 1 item.
        adapter.setFilter("brav");
        assertTrue(all.isClosed());
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void aRecreatedScreenKeepsThePickedSongsAndTheOpenPlaylistAlone() throws Exception {
        // Built through a controller so that recreate() can be called; this skips open()'s wait
        // for the service binding.
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_add);
        name("Road");
        row(controller.get(), R.id.textView_songName, "Charlie").findViewById(R.id.rippleFrame).performClick();
        // Recreated in the middle of picking: the pick fragment comes back, the add action stays
        // hidden, and the earlier pick of Charlie is kept.
        controller.recreate();
        PlaylistActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Fragment") instanceof PlaylistPickSongsFragment);
        assertFalse(activity.getToolbar().getMenu().findItem(R.id.action_add).isVisible());
        row(activity, R.id.textView_songName, "Alpha").findViewById(R.id.rippleFrame).performClick();
        activity.onBackPressed();
        idle();
        // Charlie, picked before the recreate, and Alpha, picked after it, are both written in
        // that order.
        assertEquals(Arrays.asList(paths.get(2), paths.get(0)), Files.readAllLines(new File(playlists, "Road.m3u").toPath()));
        controller.recreate();
        // After a second recreate the opened playlist is shown again with its songs.
        assertEquals(Arrays.asList("Charlie", "Alpha"), rows(controller.get(), R.id.textView_songName));
    }

    /**
     * Presses the row (held for a long press when asked), moves the finger by (dx, dy) in steps
     * and lifts it, as a drag or a swipe.
     */
    private static void gesture(RecyclerView list, View row, boolean longPress, float dx, float dy) {
        // Starts at the row's centre; the row's left and top are relative to the list, which is
        // where the events are dispatched.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 600 ms is longer than the platform's default long-press timeout, so the press turns into
        // a drag.
        if (longPress)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        long down = t;
        // Ten moves, 10 ms apart, each covering a tenth of the offset; for example, dx = 300 moves
        // 30 px per step.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(down, t += 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, t + 10, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // 50 idles of 20 ms give 1 s of virtual time for the swipe or drop animation and the save
        // to finish.
        for (int i = 0; i < 50; i++)
            idle();
    }

    @Test
    public void anOpenedPlaylistReordersByDragRemovesBySwipeShufflesAndItsEntryMenuWorks() throws Exception {
        File road = m3u("Road", paths.get(0), paths.get(1), paths.get(2));
        // The PlayListPath extra opens that playlist's songs directly instead of the list of
        // playlists.
        PlaylistActivity activity = open(new Intent(context, PlaylistActivity.class).putExtra("PlayListPath", road.getPath()));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(activity, R.id.textView_songName));

        // A swipe right across 90% of the width removes Charlie from both the file and the list.
        gesture(list(activity), row(activity, R.id.textView_songName, "Charlie"), false, list(activity).getWidth() * 0.9f, 0);
        assertEquals(Arrays.asList(paths.get(0), paths.get(1)), Files.readAllLines(road.toPath()));
        assertEquals(Arrays.asList("Alpha", "Bravo"), rows(activity, R.id.textView_songName));

        View alpha = row(activity, R.id.textView_songName, "Alpha");
        // A long press and a drag of 1.2 row heights down moves Alpha below Bravo.
        gesture(list(activity), alpha, true, 0, alpha.getHeight() * 1.2f);
        assertEquals(Arrays.asList(paths.get(1), paths.get(0)), Files.readAllLines(road.toPath()));
        assertEquals(Arrays.asList("Bravo", "Alpha"), rows(activity, R.id.textView_songName));

        row(activity, R.id.textView_songName, "Alpha").findViewById(R.id.imageButton_menu).performClick();
        // The copy is placed right after Alpha, giving Bravo, Alpha, Alpha.
        popup("Duplicate");
        assertEquals(Arrays.asList(paths.get(1), paths.get(0), paths.get(0)), Files.readAllLines(road.toPath()));
        row(activity, R.id.textView_songName, "Bravo").findViewById(R.id.imageButton_menu).performClick();
        popup("Go to album");
        assertEquals(SongListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(activity, R.id.textView_songName, "Bravo").findViewById(R.id.imageButton_menu).performClick();
        // Playing from the entry menu starts Bravo, and the service reports this playlist's path
        // as its name.
        popup("Play");
        TestFiles.await(() -> "Bravo".equals(service.getCurrentSong().title));
        assertEquals(road.getPath(), service.getPlaylistName());

        // Shuffle-play queues all 3 songs and expands the player sheet.
        activity.findViewById(R.id.fab_shufflePlay).performClick();
        assertTrue(activity.getLoadingIndicator().isVisible());
        assertEquals(3, service.getPlaylist().size());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.getSheetBehavior().getState());
    }

    @Test
    public void favoritesArePickedIntoTheFaveColumnAndRemovedFromIt() throws Exception {
        PlaylistActivity activity = open(new Intent(context, PlaylistActivity.class));
        row(activity, R.id.textView_listnameName, "Favorites").findViewById(R.id.rippleFrame).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // Picking into Favorites sets the fave column at once, before leaving the pick list.
        row(activity, R.id.textView_songName, "Bravo").findViewById(R.id.rippleFrame).performClick();
        assertEquals(Arrays.asList("Bravo"), faves());
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Bravo"), rows(activity, R.id.textView_songName));
        row(activity, R.id.textView_songName, "Bravo").findViewById(R.id.imageButton_menu).performClick();
        popup("Remove");
        assertEquals(Arrays.asList(), faves());
    }

    @Test
    public void theSmartListsKeepToTheirDaysCountsAndLimits() throws Exception {
        // Each row holds date_added, playcount, skipcount and title. Alpha's date of 0 drops it
        // from Recently added, which leaves 2. Most played ranks Bravo 9 and Alpha 5 and stops at
        // the limit of 2. Most skipped holds only Charlie, with a skip count of 2.
        Object[][] counts = {{0, 5, 0, "Alpha"}, {System.currentTimeMillis(), 9, 0, "Bravo"}, {System.currentTimeMillis(), 1, 2, "Charlie"}};
        for (Object[] c : counts)
            new MusicLibrary(context).getSongDatabase().execSQL(
                    "UPDATE SongList SET date_added = ?, playcount = ?, skipcount = ? WHERE song_name = ?", c);
        ((MyApplication) context).getSettings().setInteger("MostPlayedLimit", 2);
        PlaylistActivity activity = open(new Intent(context, PlaylistActivity.class));
        assertEquals(Arrays.asList("Tracks: 2", "Tracks: 0", "Tracks: 2", "Tracks: 1"), rows(activity, R.id.textView_trackCount));

        row(activity, R.id.textView_listnameName, "Most played").findViewById(R.id.rippleFrame).performClick();
        assertEquals(Arrays.asList("Bravo", "Alpha"), rows(activity, R.id.textView_songName));
        assertEquals(Arrays.asList("9", "5"), rows(activity, R.id.text_smart));
        // A smart list shows neither the loading indicator nor the add action.
        assertFalse(activity.getLoadingIndicator().isVisible() || activity.getToolbar().getMenu().findItem(R.id.action_add).isVisible());
    }

    private List<String> faves() {
        // Reads the fave column straight from the library database rather than from the screen.
        Cursor c = new MusicLibrary(context).getSongDatabase().rawQuery("SELECT song_name FROM SongList WHERE fave = 1", null);
        List<String> names = new ArrayList<>();
        while (c.moveToNext())
            names.add(c.getString(0));
        c.close();
        return names;
    }
}
