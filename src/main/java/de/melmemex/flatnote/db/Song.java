package de.melmemex.flatnote.db;

/**
 * One track of the library, as read from a SongList row or from a file's tags.
 */
public class Song {
    public long id;
    public long artistId;
    public long albumId;
    public String path;
    public String title;
    public String artist;
    public String album;
    public int trackNumber;
    /**
     * Length in milliseconds.
     */
    public long duration;
    public String durationText;
    public String details;
}
