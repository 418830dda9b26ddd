package de.melmemex.flatnote.db;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: an .m3u file under filesDir/playlists, or a smart list whose path is a
 * "flatnote://" pseudo-url.
 */
public class Playlist {
    public String name;
    public String path;
    public ArrayList<Song> songs;

    /**
     * Writes the songs' paths to the m3u file at path, one per line. Smart lists have no file:
     * their state lives in the SongList table.
     */
    public void save(Context context) {
        if (path == null || path.startsWith("flatnote://"))
            return;
        try {
            FileWriter writer = new FileWriter(path);
            for (int i = 0; i < songs.size(); i++)
                writer.write(songs.get(i).path + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
