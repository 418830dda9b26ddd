/*
 * Checks that play and skip counts recorded by MediaPlaybackService, together with the fave flag
 * and date_added, come out of SmartPlaylists as expected. The service package is instrumented so
 * the service reads Robolectric's clock and idle() advances playback time. Five songs are inserted
 * into SongList and given matching shadow media info; the test steps through them with playNext at
 * chosen moments and compares the titles of four smart playlists.
 */
package de.melmemex.flatnote.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.SmartPlaylists;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.db.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The service's clock is Robolectric's here, so the 20 s after its start pass in the test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.melmemex.flatnote.service")
public class CountingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String titles(Playlist list) {
        StringBuilder b = new StringBuilder();
        for (Song s : list.songs) b.append(s.title).append(' ');
        return b.toString().trim();
    }

    @Test
    public void playsAndSkipsAreCountedByTheServiceRulesIntoTheSmartPlaylists() throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        SQLiteDatabase db = new MusicLibrary(context).getSongDatabase();
        // Lengths in ms; T3 is 45 s long, so a third of it is 15 s.
        long[] lengths = {200000, 200000, 200000, 45000, 200000};
        for (int i = 0; i < lengths.length; i++) {
            Song s = new Song();
            s.id = i + 1;
            s.title = "T" + i;
            s.path = TestFiles.wav(tmp.getRoot(), "s" + i + ".wav", 1, null, null, null, null).getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo((int) lengths[i], 10));
            songs.add(s);
            ContentValues row = new ContentValues();
            row.put("_id", s.id);
            row.put("path", s.path);
            row.put("song_name", s.title);
            // Song i was added i hours ago, except T4, eight days ago; recentlyAdded below keeps
            // T0 to T3 and leaves T4 out.
            row.put("date_added", System.currentTimeMillis() - (i == 4 ? 8 * 24 : i) * 3600000L);
            // Only T1 is a favourite.
            row.put("fave", i == 1 ? 1 : 0);
            db.insert("SongList", null, row);
        }
        MediaPlaybackService service = TestFiles.playbackService();
        service.setPlaylist(songs, 0);
        idle(5000);
        service.playNext(true);      // T0: a skip in the service's first 20 s is not counted
        idle(25000);
        service.playNext(true);      // T1: played 25 s, neither skipped nor played
        idle(5000);
        service.playNext(true);      // T2: skipped before 20 s
        idle(14000);
        service.playNext(true);      // T3, 45 s long: skipped before a third
        idle(130000);
        service.playNext(true);      // T4: played 130 s of 200 s
        // Only T4 counts as played: 130 s of 200 s qualifies, T1's 25 s does not. T2 and T3 are
        // the counted skips.
        assertEquals("T4", titles(SmartPlaylists.mostPlayed(context)));
        assertEquals("T2 T3", titles(SmartPlaylists.mostSkipped(context)));
        assertEquals("T1", titles(SmartPlaylists.favorites(context)));
        assertEquals("T0 T1 T2 T3", titles(SmartPlaylists.recentlyAdded(context)));
    }
}
