/*
 * Creates and resets the AlbumList table inside the shared SongLibrary.db file at version 5, which
 * the artist and song helpers open too. recreateTable wipes the table on demand through its own
 * writable connection, while onCreate and onUpgrade run from SQLiteOpenHelper when the file is
 * first made or its stored version is lower.
 */
package de.melmemex.flatnote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class for album table library
 */
public class AlbumDbHelper extends SQLiteOpenHelper {

    public AlbumDbHelper(Context context) {
        super(context, "SongLibrary.db", null, 5);
    }

    protected void recreateTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS AlbumList");
        // Album names are unique ignoring case, so inserting "Abbey Road" after "abbey road"
        // violates the constraint, even when the rows name different artists.
        String CREATE_ALBUM_TABLE = "CREATE TABLE IF NOT EXISTS AlbumList( "
                + "_id integer primary key, "
                + "album_name TEXT NOT NULL, "
                + "artist_id INTEGER, "
                + "artist_name TEXT NOT NULL, "
                + "UNIQUE(album_name COLLATE NOCASE)"
                + ");";
        db.execSQL(CREATE_ALBUM_TABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_ALBUM_TABLE = "CREATE TABLE IF NOT EXISTS AlbumList( "
                + "_id integer primary key, "
                + "album_name TEXT NOT NULL, "
                + "artist_id INTEGER, "
                + "artist_name TEXT NOT NULL, "
                + "UNIQUE(album_name COLLATE NOCASE)"
                + ");";
        db.execSQL(CREATE_ALBUM_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS AlbumList");

        // Create tables again
        onCreate(db);
    }
}
