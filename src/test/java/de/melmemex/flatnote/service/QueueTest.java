package de.melmemex.flatnote.service;

import android.content.Context;
import android.os.Looper;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.db.PlaybackQueue;
import de.melmemex.flatnote.db.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<Song> songs = new ArrayList<>();
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 5; i++) {
            Song s = new Song();
            s.id = i + 1;
            s.title = i < 3 ? "T" + i : "Q" + i;
            s.artist = "A";
            s.album = "B";
            s.durationText = "1:00";
            s.path = TestFiles.wav(tmp.getRoot(), "s" + i + ".wav", 1, null, null, null, null).getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
            songs.add(s);
        }
        service = TestFiles.playbackService();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String titles(List<Song> list) {
        StringBuilder b = new StringBuilder();
        for (Song s : list) b.append(s.title).append(' ');
        return b.toString().trim();
    }

    private String playing() {
        return service.getPlaybackState() + " " + service.getCurrentSong().title;
    }

    @Test
    public void queuedSongsPlayNextThenPlaybackReturnsToTheList() {
        ((MyApplication) context).getSettings().setBoolean("GaplessPlayback", false);
        service.setPlaylist(new ArrayList<>(songs.subList(0, 3)), 0);
        idle(100);
        PlaybackQueue queue = service.getPlaylistManager();
        queue.addSong(songs.get(3));
        queue.addSong(songs.get(4));
        idle(60000);
        assertEquals("1 Q3", playing());
        idle(60000);
        assertEquals("1 Q4", playing());
        idle(60000);
        assertEquals("1 T1", playing());
        assertEquals("T0 T1 T2", titles(service.getPlaylist()));
        assertEquals(0, queue.getQueue().size());
    }
}
