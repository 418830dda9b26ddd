/*
 * Tests PlaylistLoader at its edges. An empty or null location gives a playlist with no path, with
 * or without a playlists folder in the app files. An m3u line naming an untagged WAV outside the
 * library still yields one song.
 */
package de.melmemex.flatnote.art;

import android.content.Context;

import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.PlaylistActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noUrlAndNoPlaylistFileGiveAnEmptyPlaylist() {
        assertNull(PlaylistLoader.loadPlaylist(context, "").path);
        // The second call runs with the playlists folder present, so the null path does not depend
        // on that folder being absent.
        new File(context.getFilesDir(), "playlists").mkdirs();
        assertNull(PlaylistLoader.loadPlaylist(context, null).path);
    }

    @Test
    public void aFileOutsideTheLibraryWithoutTrackTagIsKept() throws Exception {
        File song = TestFiles.wav(tmp.getRoot(), "one.wav", 1, null, null, null, null);
        File m3u = new File(tmp.getRoot(), "Trip.m3u");
        // The m3u holds only the absolute path of the song, with no header line.
        Files.write(m3u.toPath(), song.getPath().getBytes());
        // A created PlaylistActivity is passed as the loader's context.
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).create().get();
        assertEquals(1, PlaylistLoader.loadPlaylist(activity, m3u.getPath()).songs.size());
    }
}
