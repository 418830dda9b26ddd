/*
 * Defines the SongList table of the shared SongLibrary.db file at version 5 and rebuilds it empty
 * on demand, on upgrade and on downgrade. recreateTable opens a writable connection itself, while
 * the callbacks use the database handed in by SQLiteOpenHelper, so every path ends with the same
 * schema and no rows.
 */
package de.melmemex.flatnote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class for the song table in the music library
 */
public class SongDbHelper extends SQLiteOpenHelper {

    /**
     * The version is stored once per file, so this number is compared against whatever the album
     * or artist helper last wrote, and only the helper that opens the file first at a new number
     * runs its own upgrade.
     */
    public SongDbHelper(Context context) {
        super(context, "SongLibrary.db", null, 5);
    }

    protected void recreateTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS SongList");
        // Only path is required; date_added, playcount, skipcount and fave start at 0 for rows
        // that leave them out.
        String CREATE_SONG_TABLE = "CREATE TABLE IF NOT EXISTS SongList( "
                + "_id integer primary key, "
                + "path text not null, "
                + "song_name TEXT, "
                + "artist_name TEXT, "
                + "album_name TEXT, "
                + "tracknum INTEGER, "
                + "duration_long INTEGER, "
                + "duration_text TEXT, "
                + "artist_id INTEGER, "
                + "album_id INTEGER,"
                + "date_added INTEGER DEFAULT 0,"
                + "playcount INTEGER DEFAULT 0,"
                + "skipcount INTEGER DEFAULT 0,"
                + "fave INTEGER DEFAULT 0 "
                + ");";
        db.execSQL(CREATE_SONG_TABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_SONG_TABLE = "CREATE TABLE IF NOT EXISTS SongList( "
                + "_id integer primary key, "
                + "path text not null, "
                + "song_name TEXT, "
                + "artist_name TEXT, "
                + "album_name TEXT, "
                + "tracknum INTEGER, "
                + "duration_long INTEGER, "
                + "duration_text TEXT, "
                + "artist_id INTEGER, "
                + "album_id INTEGER,"
                + "date_added INTEGER DEFAULT 0,"
                + "playcount INTEGER DEFAULT 0,"
                + "skipcount INTEGER DEFAULT 0,"
                + "fave INTEGER DEFAULT 0 "
                + ");";
        db.execSQL(CREATE_SONG_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS SongList");

        // Create tables again
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper throws by default when the stored version is above 5; here only SongList is
     * dropped and rebuilt instead, losing its rows.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS SongList");

        // Create tables again
        onCreate(db);
    }
}
