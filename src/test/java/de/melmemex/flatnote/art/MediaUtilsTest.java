/*
 * Tests MediaUtils' stored state: the queue and a second list kept under a boolean flag, playback
 * preferences, and the last library activity class. It also covers reading a Song from a cursor,
 * time formatting and the stored list of library folders. Robolectric starts each test with an
 * empty application, so the first reads show the defaults.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;

import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills every field the saved queue must round-trip; a duration of 61000 ms matches the text
     * "1:01".
     */
    private static Song song(long id, String title) {
        Song s = new Song();
        s.id = id;
        s.title = title;
        s.path = "/music/" + title + ".mp3";
        s.duration = 61000;
        s.durationText = "1:01";
        return s;
    }

    @Test
    public void playbackStateIsSavedAndLoaded() {
        // Before any save both reads give defaults: an empty list and index 0.
        assertTrue(MediaUtils.loadPlaylist(context, false).isEmpty());
        assertEquals(0, MediaUtils.loadPlaybackPrefs(context).playlistIndex);

        MediaUtils.savePlaylist(context, new ArrayList<>(Arrays.asList(song(2, "b"), song(1, "a"))), false);
        // The flag selects a separate list: true stores one song without touching the two-song
        // list saved under false.
        MediaUtils.savePlaylist(context, new ArrayList<>(Arrays.asList(song(1, "a"))), true);
        MediaUtils.saveLibraryActivity(context, String.class);
        MediaUtils.PlaybackPrefs prefs = new MediaUtils.PlaybackPrefs();
        prefs.playlistIndex = 1;
        prefs.repeatMode = 2;
        prefs.shuffle = true;
        prefs.libraryFlag = true;
        prefs.playlistName = "flatnote://Favorites";
        prefs.savedPosition = 4200;
        MediaUtils.savePlaybackPrefs(context, prefs);

        // Order is kept, b then a, with path and duration restored.
        ArrayList<Song> queue = MediaUtils.loadPlaylist(context, false);
        assertEquals(2, queue.size());
        assertEquals("b", queue.get(0).title);
        assertEquals("/music/a.mp3", queue.get(1).path);
        assertEquals(61000, queue.get(1).duration);
        assertEquals(1, MediaUtils.loadPlaylist(context, true).size());
        assertEquals(String.class, MediaUtils.loadLibraryActivity(context));
        MediaUtils.PlaybackPrefs loaded = MediaUtils.loadPlaybackPrefs(context);
        assertEquals(1, loaded.playlistIndex);
        assertEquals(2, loaded.repeatMode);
        assertTrue(loaded.shuffle && loaded.libraryFlag);
        assertEquals("flatnote://Favorites", loaded.playlistName);
        assertEquals(4200, loaded.savedPosition);
    }

    @Test
    public void songFromCursorReadsTheRowAndFailsOnAnEmptyCursor() {
        // moveToFirst on an empty cursor leaves it before any row, so reading from it throws
        // CursorIndexOutOfBoundsException.
        MatrixCursor c = new MatrixCursor(MusicLibrary.songColumns);
        try {
            c.moveToFirst();
            MediaUtils.songFromCursor(c);
            throw new AssertionError("an empty cursor must end the caller's loop");
        } catch (CursorIndexOutOfBoundsException expected) {
        }
        // Values follow the order of MusicLibrary.songColumns: id, path, title, artist, album,
        // track, duration, duration text, artist id, album id.
        c.addRow(new Object[]{5, "/m/x.mp3", "X", "Art", "Alb", 3, 185000, "3:05", 7, 9});
        c.moveToFirst();
        Song s = MediaUtils.songFromCursor(c);
        assertEquals(5, s.id);
        assertEquals("X", s.title);
        assertEquals("Art", s.artist);
        assertEquals("Alb", s.album);
        assertEquals(3, s.trackNumber);
        assertEquals(185000, s.duration);
        assertEquals(7, s.artistId);
        assertEquals(9, s.albumId);
    }

    @Test
    public void durationsAreMinutesAndSeconds() {
        // Minutes are not folded into hours, and milliseconds are cut off rather than rounded. For
        // example, 4500000 ms is 4500 s, or 75 minutes, shown as 75:00, and 59999 ms shows as
        // 0:59.
        assertEquals("0:00", MediaUtils.formatDuration(0));
        assertEquals("0:59", MediaUtils.formatTime(59999));
        assertEquals("3:05", MediaUtils.formatDuration(185000));
        assertEquals("75:00", MediaUtils.formatDuration(4500000));
    }

    @Test
    public void libraryFoldersAreOneStoredList() {
        // With nothing stored, loadMediaDirs returns null while getLibraryDirs and getScanPaths
        // return empty lists.
        assertNull(MediaUtils.loadMediaDirs(context));
        assertTrue(MediaUtils.getLibraryDirs(context).isEmpty());
        assertTrue(MediaUtils.getScanPaths(context).isEmpty());

        // setLibraryDirs and loadMediaDirs share one stored list, kept in order.
        MediaUtils.setLibraryDirs(context, new ArrayList<>(Arrays.asList("/storage/a", "/storage/b")));
        assertEquals(Arrays.asList("/storage/a", "/storage/b"), MediaUtils.loadMediaDirs(context));
        // An empty saved list reads back as non-null, unlike nothing stored at all.
        MediaUtils.saveMediaDirs(context, new ArrayList<String>());
        assertTrue(MediaUtils.getScanPaths(context).isEmpty());
        assertFalse(MediaUtils.loadMediaDirs(context) == null);
    }
}
