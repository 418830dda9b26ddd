/*
 * Drives the playback service and the queue screen under Robolectric to check the play-next queue.
 * Each test starts from five songs whose wav files and shadow media info are created in setUp.
 * Time passes only when the main looper is idled, so each assertion follows an idle long enough
 * for the step it checks. The first test covers playback order and returning to the list, the
 * second the screen's drag, swipe and menu actions, the third how library reload broadcasts reach
 * the service and the open screen.
 */
package de.melmemex.flatnote.service;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.QueueActivity;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.PlaybackQueue;
import de.melmemex.flatnote.db.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    /**
     * Holds the generated wav files; JUnit makes a fresh folder for each test and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Obtained from TestFiles in setUp, after the shadow media info for every file is registered.
     */
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        // Creates songs with ids 1 to 5, titled T0, T1, T2 for indexes 0 to 2 and Q3, Q4 for 3 and
        // 4, so each title's digit equals the index in its file name s<i>.wav, which the saved
        // playlist check relies on.
        for (int i = 0; i < 5; i++) {
            Song s = new Song();
            s.id = i + 1;
            s.title = i < 3 ? "T" + i : "Q" + i;
            s.artist = "A";
            s.album = "B";
            s.durationText = "1:00";
            s.path = TestFiles.wav(tmp.getRoot(), "s" + i + ".wav", 1, null, null, null, null).getPath();
            // Registers each file with a 60000 ms duration and a 10 ms preparation delay, so
            // idling 60000 ms plays one song through to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
            songs.add(s);
        }
        service = TestFiles.playbackService();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms, running every message due in that span,
        // including song completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Joins titles with single spaces, for example "T0 T1 T2"; an empty list gives "".
     */
    private static String titles(List<Song> list) {
        StringBuilder b = new StringBuilder();
        for (Song s : list) b.append(s.title).append(' ');
        return b.toString().trim();
    }

    /**
     * Gives the playback state number and the current title, for example "1 Q3".
     */
    private String playing() {
        return service.getPlaybackState() + " " + service.getCurrentSong().title;
    }

    @Test
    public void queuedSongsPlayNextThenPlaybackReturnsToTheList() {
        ((MyApplication) context).getSettings().setBoolean("GaplessPlayback", false);
        // The sublist is copied because subList is only a view of songs; playback starts at index
        // 0, T0.
        service.setPlaylist(new ArrayList<>(songs.subList(0, 3)), 0);
        idle(100);
        PlaybackQueue queue = service.getPlaylistManager();
        // Both songs are queued while T0 plays, so they come before the rest of the list.
        queue.addSong(songs.get(3));
        queue.addSong(songs.get(4));
        idle(60000);
        assertEquals("1 Q3", playing());
        idle(60000);
        assertEquals("1 Q4", playing());
        idle(60000);
        // After Q3 and Q4 the list resumes at T1, the song after T0, which was playing when the
        // queue was filled.
        assertEquals("1 T1", playing());
        assertEquals("T0 T1 T2", titles(service.getPlaylist()));
        // Played songs leave the queue, while the list itself keeps its three songs.
        assertEquals(0, queue.getQueue().size());

        // A queue cleared while it plays returns to the list at the end of the song.
        queue.addSong(songs.get(3));
        idle(60000);
        assertEquals("1 Q3", playing());
        // Q3 is playing from the queue when the queue is cleared; it finishes, then the list goes
        // on with T2, the song after T1.
        queue.clear();
        idle(60000);
        assertEquals("1 T2", playing());
        assertEquals("T0 T1 T2", titles(service.getPlaylist()));
    }

    /** A finger on the row's middle, handed to the list's touch helper, moved by dx/dy, lifted. */
    private void drag(RecyclerView list, int row, boolean swipe, int dx, int dy) {
        View v = list.getChildAt(row);
        float x = v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The cast assumes the touch helper is the list's first item decoration.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        if (swipe) helper.startSwipe(list.getChildViewHolder(v));
        else helper.startDrag(list.getChildViewHolder(v));
        // Ten moves 20 ms apart, each a further tenth of the offset: with dy of 110 the finger
        // goes down by 11 px a step; the lift follows at t + 220 at the full offset.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // One second lets the helper's settle animation and its callbacks finish before the queue
        // is read.
        idle(1000);
    }

    @Test
    public void queueScreenShowsReordersRemovesShufflesClearsAndSavesTheQueue() throws Exception {
        PlaybackQueue queue = service.getPlaylistManager();
        queue.addSongs(new ArrayList<>(songs));
        QueueActivity activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        idle(100);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows are shown in queue order, so row 1 holds T1.
        assertEquals("T1", ((TextView) list.getChildAt(1).findViewById(R.id.textView_songName)).getText().toString());

        // Dragging row 0 down by one row height plus 10 px carries it past row 1, so T0 and T1
        // swap.
        drag(list, 0, false, 0, list.getChildAt(0).getHeight() + 10);
        assertEquals("T1 T0 T2 Q3 Q4", titles(queue.getQueue()));
        // Row 2 is T2 after the swap; swiping it across the full width removes it from both the
        // queue and the adapter.
        drag(list, 2, true, list.getWidth(), 0);
        assertEquals("T1 T0 Q3 Q4", titles(queue.getQueue()));
        assertEquals(4, list.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.menu_shuffle_queue);
        assertEquals(4, queue.getQueue().size());
        String shuffled = titles(queue.getQueue());
        shadowOf(activity).clickMenuItem(R.id.menu_save_as_playlist);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Mix");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        StringBuilder saved = new StringBuilder();
        // Each saved path is cut down to its file digit, for example ".../s1.wav" to "1", so the
        // order "T1 T0 Q3 Q4" must read "1034" in the file as well.
        for (String path : Files.readAllLines(new File(context.getFilesDir(), "playlists/Mix.m3u").toPath()))
            saved.append(path.replaceAll(".*/s(\\d)\\.wav", "$1"));
        assertEquals(shuffled.replaceAll("[^0-9]", ""), saved.toString());

        shadowOf(activity).clickMenuItem(R.id.menu_clear_queue);
        idle(100);
        assertEquals(0, queue.getQueue().size());
        assertEquals(0, list.getChildCount());
        // Saving the now empty queue under the same name leaves the file with the four earlier
        // lines.
        shadowOf(activity).clickMenuItem(R.id.menu_save_as_playlist);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Mix");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(4, Files.readAllLines(new File(context.getFilesDir(), "playlists/Mix.m3u").toPath()).size());
        // Closing the dialog that is still showing makes the time picker the latest dialog for the
        // next step.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.menu_sleeptimer);
        idle(100);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 1 and 30 on the picker must yield the sleepTimerStarted toast formatted with 1
        // and 30.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.sleepTimerStarted, 1, 30), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void libraryReloadReachesTheServiceAndTheOpenScreen() throws Exception {
        // The service plays T0, T1, T2, and the screen opened next shows T0 as the current song.
        service.setPlaylist(new ArrayList<>(songs.subList(0, 3)), 0);
        QueueActivity activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        idle(100);
        SQLiteDatabase db = new MusicLibrary(context).getSongDatabase();
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            // Rows 1 and 2 reuse the ids and paths of T0 and T1 under the names New0 and New1.
            row.put("_id", i + 1);
            row.put("path", songs.get(i).path);
            row.put("song_name", "New" + i);
            db.insert("SongList", null, row);
        }
        // The SingleSong extra limits the reload to id 1, so only T0 is renamed and the open
        // screen shows New0 because it is the current song.
        context.sendBroadcast(new Intent(MusicLibrary.reloadIntent).putExtra("SingleSong", 1L));
        idle(10);
        assertEquals("New0 T1 T2", titles(service.getPlaylist()));
        assertEquals("New0", activity.getBinding().songNameText.getText().toString());
        // A reload with only the action renames every matching song; TestFiles.await waits until
        // the condition holds instead of idling for a fixed time.
        context.sendBroadcast(new Intent(MusicLibrary.reloadIntent.getAction()));
        TestFiles.await(() -> titles(service.getPlaylist()).equals("New0 New1 T2"));
    }
}
