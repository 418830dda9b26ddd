package de.melmemex.flatnote.art;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.db.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the library, the playback service and the screens: songs from cursors,
 * time formatting, the library folders, the saved playback state and the licence status.
 */
public class MediaUtils {
    private static final String STATE_PREFS = "PlaybackState";

    /**
     * Builds a song from the current row of a cursor over MusicLibrary.songColumns. The cursor is
     * not moved; an empty cursor throws CursorIndexOutOfBoundsException.
     */
    public static Song songFromCursor(Cursor c) {
        Song s = new Song();
        s.id = c.getLong(c.getColumnIndex("_id"));
        s.path = c.getString(c.getColumnIndex("path"));
        s.title = c.getString(c.getColumnIndex("song_name"));
        s.artist = c.getString(c.getColumnIndex("artist_name"));
        s.album = c.getString(c.getColumnIndex("album_name"));
        s.trackNumber = c.getInt(c.getColumnIndex("tracknum"));
        s.duration = c.getLong(c.getColumnIndex("duration_long"));
        s.durationText = c.getString(c.getColumnIndex("duration_text"));
        s.artistId = c.getLong(c.getColumnIndex("artist_id"));
        s.albumId = c.getLong(c.getColumnIndex("album_id"));
        return s;
    }

    /**
     * Formats milliseconds as m:ss, e.g. 185000 as "3:05".
     */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(int ms) {
        return formatDuration(ms);
    }

    /**
     * The library folders as stored, or null when none were ever chosen.
     */
    public static ArrayList<String> loadMediaDirs(Context context) {
        String stored = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).getString("MediaDirs", null);
        if (stored == null)
            return null;
        ArrayList<String> dirs = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++)
                dirs.add(array.getString(i));
        } catch (JSONException e) {
            return null;
        }
        return dirs;
    }

    public static void saveMediaDirs(Context context, ArrayList<String> dirs) {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("MediaDirs", new JSONArray(dirs).toString()).apply();
    }

    /**
     * The library folders; empty when none were chosen.
     */
    public static ArrayList<String> getLibraryDirs(Context context) {
        ArrayList<String> dirs = loadMediaDirs(context);
        return dirs == null ? new ArrayList<String>() : dirs;
    }

    public static void setLibraryDirs(Context context, ArrayList<String> dirs) {
        saveMediaDirs(context, dirs);
    }

    /**
     * The folders a library scan covers: the library folders.
     */
    public static ArrayList<String> getScanPaths(Context context) {
        return getLibraryDirs(context);
    }

    /**
     * Saves the current queue (songList false) or the unshuffled song list (songList true).
     */
    public static void savePlaylist(Context context, ArrayList<Song> songs, boolean songList) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < songs.size(); i++) {
                Song s = songs.get(i);
                array.put(new JSONObject().put("id", s.id).put("artistId", s.artistId)
                        .put("albumId", s.albumId).put("path", s.path).put("title", s.title)
                        .put("artist", s.artist).put("album", s.album)
                        .put("trackNumber", s.trackNumber).put("duration", s.duration)
                        .put("durationText", s.durationText));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(songList ? "SongList" : "Playlist", array.toString()).apply();
    }

    /**
     * The list saved by savePlaylist; empty when nothing was saved.
     */
    public static ArrayList<Song> loadPlaylist(Context context, boolean songList) {
        ArrayList<Song> songs = new ArrayList<>();
        String stored = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
                .getString(songList ? "SongList" : "Playlist", "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Song s = new Song();
                s.id = o.getLong("id");
                s.artistId = o.getLong("artistId");
                s.albumId = o.getLong("albumId");
                s.path = o.optString("path", null);
                s.title = o.optString("title", null);
                s.artist = o.optString("artist", null);
                s.album = o.optString("album", null);
                s.trackNumber = o.getInt("trackNumber");
                s.duration = o.getLong("duration");
                s.durationText = o.optString("durationText", null);
                songs.add(s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return songs;
    }

    public static void saveLibraryActivity(Context context, Class activity) {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("LibraryActivity", activity.getName()).apply();
    }

    /**
     * The screen that playback returns to; the library when none was saved.
     */
    public static Class loadLibraryActivity(Context context) {
        String name = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).getString("LibraryActivity", null);
        try {
            return name == null ? LibraryActivity.class : Class.forName(name);
        } catch (ClassNotFoundException e) {
            return LibraryActivity.class;
        }
    }

    /**
     * Playback settings saved with the queue.
     */
    public static class PlaybackPrefs {
        public int playlistIndex = 0;
        /** 0 = off, 1 = playlist, 2 = song */
        public int repeatMode = 0;
        public boolean shuffle = false;
        public boolean libraryFlag = false;
        public String playlistName = "";
        /** Position in the current song, in ms */
        public int savedPosition = 0;
    }

    public static void savePlaybackPrefs(Context context, PlaybackPrefs prefs) {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("PlaylistIndex", prefs.playlistIndex)
                .putInt("RepeatMode", prefs.repeatMode)
                .putBoolean("Shuffle", prefs.shuffle)
                .putBoolean("LibraryFlag", prefs.libraryFlag)
                .putString("PlaylistName", prefs.playlistName)
                .putInt("SavedPosition", prefs.savedPosition)
                .apply();
    }

    public static PlaybackPrefs loadPlaybackPrefs(Context context) {
        SharedPreferences p = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        PlaybackPrefs prefs = new PlaybackPrefs();
        prefs.playlistIndex = Math.max(0, p.getInt("PlaylistIndex", 0));
        prefs.repeatMode = p.getInt("RepeatMode", 0);
        prefs.shuffle = p.getBoolean("Shuffle", false);
        prefs.libraryFlag = p.getBoolean("LibraryFlag", false);
        prefs.playlistName = p.getString("PlaylistName", "");
        prefs.savedPosition = p.getInt("SavedPosition", 0);
        return prefs;
    }

    /**
     * The DocumentFile of an existing file, found through a persisted tree permission of its
     * storage volume, or null when there is none.
     */
    public static DocumentFile getDocumentFile(Context context, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        String folder = path.substring(0, path.lastIndexOf("/"));
        String volume = folder.replace("/storage/", "");
        if (volume.contains("/")) volume = volume.substring(0, volume.indexOf("/"));

        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        Uri treeUri = null;
        for (int i = 0; i < permissions.size() && treeUri == null; i++) {
            if (permissions.get(i).getUri().toString().contains(volume))
                treeUri = permissions.get(i).getUri();
        }
        if (treeUri == null)
            return null;

        DocumentFile df = DocumentFile.fromTreeUri(context, treeUri);
        String root = "/storage/" + volume;
        String[] parts = path.substring(Math.min(path.length(), root.length() + 1)).split("/");
        for (int i = 0; i < parts.length && df != null; i++)
            df = df.findFile(parts[i]);
        return df;
    }

    /**
     * Removes the media store row of the file at path.
     */
    public static void deleteFromMediaStore(Context context, String path) {
        try {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1337 when the app store reports this installation as licensed (the plus version).
     */
    public static int getLicenseStatus(Context context) {
        final int[] status = {0};
        new LicenseChecker(context).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                status[0] = 1337;
            }

            @Override
            public void dontAllow(int reason) {
                status[0] = 0;
            }
        });
        return status[0];
    }

    public static int getPlusLevel(Context context) {
        return getLicenseStatus(context);
    }

    public static boolean isPremium(Context context) {
        return getLicenseStatus(context) == 1337;
    }

    public static boolean isPlus(Context context) {
        return isPremium(context);
    }

    public static boolean isPlusVersion(Context context) {
        return isPremium(context);
    }

    public static boolean isFreeVersion(Context context) {
        return !isPremium(context);
    }
}
