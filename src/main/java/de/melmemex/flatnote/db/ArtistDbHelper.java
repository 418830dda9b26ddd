/*
 * Manages the ArtistList table in the shared SongLibrary.db file at version 5, the same name and
 * version the album and song helpers use. recreateTable drops and rebuilds the table at any time,
 * leaving it empty; onUpgrade does the same when SQLiteOpenHelper finds an older stored version.
 */
package de.melmemex.flatnote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class for the artists table of the music library
 */
public class ArtistDbHelper extends SQLiteOpenHelper {

    public ArtistDbHelper(Context context) {
        super(context, "SongLibrary.db", null, 5);
    }

    protected void recreateTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS ArtistList");
        // Names are unique ignoring case, so "ABBA" and "Abba" cannot both be stored; as an
        // integer primary key, _id is assigned by SQLite when an insert leaves it out.
        String CREATE_ARTIST_TABLE = "CREATE TABLE IF NOT EXISTS ArtistList( "
                + "_id integer primary key, "
                + "artist_name TEXT NOT NULL, "
                + "UNIQUE(artist_name COLLATE NOCASE)"
                + ");";
        db.execSQL(CREATE_ARTIST_TABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_ARTIST_TABLE = "CREATE TABLE IF NOT EXISTS ArtistList( "
                + "_id integer primary key, "
                + "artist_name TEXT NOT NULL, "
                + "UNIQUE(artist_name COLLATE NOCASE)"
                + ");";
        db.execSQL(CREATE_ARTIST_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS ArtistList");

        // Create tables again
        onCreate(db);
    }
}
