/*
 * Keeps three SQLite tables, SongList, ArtistList and AlbumList, in step with the audio files
 * under the configured scan paths, and answers single-value lookups on them. updateFromMediaStore
 * fills the tables from the platform's media store, while rescanLibrary walks the folders itself
 * and reads tags with jaudiotagger. Both first delete song rows whose file is gone, then insert
 * new songs, then drop albums and artists that no song points to. Each inserted song gets its
 * artist and album ids from an INSERT OR IGNORE; when the insert is ignored, a case-insensitive
 * name lookup supplies the id instead. Progress goes to a MediaLibraryService when the passed
 * Context is one, and an AsyncTask passed in is polled for cancellation.
 */
package de.melmemex.flatnote.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.provider.MediaStore;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.service.MediaLibraryService;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Owns one helper per table, and the instance methods share them. Each static lookup opens a
 * helper of its own and closes it before returning.
 */
public class MusicLibrary {
    private SongDbHelper songDb;
	private ArtistDbHelper artistDb;
	private AlbumDbHelper albumDb;
	/**
	 * Shared static Intent that is broadcast after a single-song edit. updateSong writes a
	 * "SingleSong" extra into it, and that extra stays on this one object for any later use.
	 */
	public static final Intent reloadIntent = new Intent("de.melmemex.flatnote.RELOAD_LIBRARY");
	/**
	 * Matches the action of reloadIntent, so receivers registered with it get the broadcasts sent
	 * with that Intent.
	 */
	public static final IntentFilter reloadFilter = new IntentFilter("de.melmemex.flatnote.RELOAD_LIBRARY");
	/**
	 * Column order for whole-row reads of SongList. The scans read only "path" from such a cursor,
	 * and they look it up by name.
	 */
	public static final String[] songColumns = { "_id",
			"path", "song_name",
			"artist_name", "album_name",
			"tracknum", "duration_long",
			"duration_text", "artist_id",
			"album_id" };

    /**
     * Opens all three helpers, brings old files up to version 5, then makes sure the artist and
     * album tables exist.
     */
    public MusicLibrary(Context context) {
		songDb = new SongDbHelper(context);
		artistDb = new ArtistDbHelper(context);
		albumDb = new AlbumDbHelper(context);
		// Upgrade tables created by older database versions
		if (songDb.getReadableDatabase().getVersion() < 5){
			// Each onUpgrade is called directly, with the version read from that helper's database
			// and a target of 5, so an old file is migrated here before any query in this class
			// runs.
			songDb.onUpgrade(songDb.getReadableDatabase(), songDb.getReadableDatabase().getVersion(), 5);
			albumDb.onUpgrade(albumDb.getReadableDatabase(), albumDb.getReadableDatabase().getVersion(), 5);
			artistDb.onUpgrade(artistDb.getReadableDatabase(), artistDb.getReadableDatabase().getVersion(), 5);
		}
		// The three helpers share one file, so only the first one opened runs its onCreate
		artistDb.onCreate(artistDb.getWritableDatabase());
		// This runs on every construction, so each onCreate must cope with tables that already
		// exist.
		albumDb.onCreate(albumDb.getWritableDatabase());
	}
	/**
	 * Returns album_name from the first SongList row with this album_id. When no row matches,
	 * moveToFirst fails and getString throws CursorIndexOutOfBoundsException; that exception is
	 * caught, and the method returns "".
	 */
	public static String getAlbumName(Context context, long albumId) {
		String ret = "";
		// A fresh helper is opened and closed per call, so this lookup works without a
		// MusicLibrary instance.
		SongDbHelper db = new SongDbHelper(context);
		Cursor c = db.getReadableDatabase().query("SongList",
				new String[] { "album_id",
						"album_name" },
				"album_id = ?",
				new String[] { ((Long) albumId).toString() }, null, null, null);
		if (c != null) {
			try {
				c.moveToFirst();
				ret = c.getString(c
						.getColumnIndex("album_name"));
			} catch (SQLiteException e) {

			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			c.close();
		}
		db.close();
		return ret;
	}

	/**
	 * Collects audio files under directory with an explicit stack instead of recursion, so a deep
	 * folder tree cannot overflow the call stack. Returns an empty list when directory does not
	 * exist.
	 */
	private List<File> scanFiles(Context context, String directory) {
		if (!new File(directory).exists()) {
			return Collections.emptyList();
		}
		// With the IgnoreNomedia setting on, .nomedia markers have no effect. With it off, a
		// folder holding one is skipped together with every folder beneath it, because its
		// subfolders are never pushed.
		boolean ignoreNoMedia = ((MyApplication) context.getApplicationContext()).getSettings().getBoolean(
				"IgnoreNomedia");
		List<File> foundFiles = new ArrayList<File>();
		Stack<String> stack = new Stack<String>();
		stack.push(directory);
		while (!stack.isEmpty()) {
			String dir = stack.pop();
			// listFiles returns null for an unreadable folder; such folders, like empty ones, add
			// nothing.
			File[] entries = new File(dir).listFiles();
			if (entries != null && entries.length > 0) {
				boolean scan = true;
				if (!ignoreNoMedia) {
					// Skip folders containing a .nomedia file
					for (int j = 0; j < entries.length; j++) {
						// The name is lowercased, so ".NoMedia" also counts as a marker.
						if (entries[j].getName().toLowerCase()
								.equals(".nomedia")) {
							scan = false;
						}
					}
				}
				if (scan) {
					for (int j = 0; j < entries.length; j++) {
						if (entries[j].isDirectory()) {
							stack.push(entries[j].getAbsolutePath());
						} else {
							String fileName = entries[j].getName().toLowerCase();
							// The extension match uses the lowercased name; for example
							// "Track.MP3" is kept and "cover.jpg" is not.
							if ((ignoreNoMedia || !fileName.equals(".nomedia"))
									&& (fileName.endsWith(".mp3")
											|| fileName.endsWith(".flac")
											|| fileName.endsWith(".aac")
											|| fileName.endsWith(".m4a")
											|| fileName.endsWith(".mp4")
											|| fileName.endsWith(".ogg")
											|| fileName.endsWith(".mkv")
											|| fileName.endsWith(".wav")
											|| fileName.endsWith(".ts") 
											|| fileName.endsWith(".3gp"))) {
								foundFiles.add(entries[j]);
							}
						}
					}
				}
			}
		}
		return foundFiles;
	}
	
	/**
	 * True when any folder string occurs anywhere in path, not only as a prefix, and the match is
	 * case-sensitive. For example "/Music" matches "/sdcard/Old/Music/a.mp3".
	 */
	private boolean matchesFolder(ArrayList<String> folders, String path){
		for (int i = 0; i < folders.size(); i++){
			if (path.contains(folders.get(i))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Searches by absolute path and returns -1 when the path is absent. rescanLibrary calls it
	 * once per stored song, so the cost grows with stored songs times found files.
	 */
	private int indexOfFile(ArrayList<File> files, String path){
		for (int i = 0; i < files.size(); i++){
			if (files.get(i).getAbsolutePath().equals(path)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Syncs SongList with the media store's music entries under the scan paths, in a fixed order.
	 * Rows whose file vanished or left the scan paths are deleted before the insert loop, and new
	 * rows are added next. Only then are albums and artists without songs removed, so that the
	 * final pass also catches those emptied by the deletions.
	 */
	public void updateFromMediaStore(Context context, AsyncTask task){
	
		SongDbHelper db;
		String query;
		Cursor c;
		
		ArrayList<String> scanPaths = MediaUtils.getScanPaths(context);
		ArrayList<String> selectionArray = new ArrayList<String>();
		query = "";
		boolean pathsValid = false;
		for (int i = 0; i < scanPaths.size(); i++){
			// Paths of one character or less, such as "/" or "", are left out. If none remain, the
			// method returns without touching the database.
			if (scanPaths.get(i).length() > 1){
				pathsValid = true;
				if (query.equals("")){
					query += "is_music != 0 AND ( ";
					query += "UPPER(_data) LIKE ?";
				} else {
					query += " OR UPPER(_data) LIKE ?";
				}
				// Each path becomes a case-insensitive substring pattern. For "/sdcard/Music" and
				// "/sdcard/Podcasts" the selection is "is_music != 0 AND ( UPPER(_data) LIKE ? OR
				// UPPER(_data) LIKE ? )", with args "%/SDCARD/MUSIC%" and "%/SDCARD/PODCASTS%".
				selectionArray.add("%"+scanPaths.get(i).toUpperCase()+"%");
			}
		}
		
		// The closing bracket is appended even when no path qualified, but that string is never
		// used because of the check below.
		query += " )";
		
		if (!pathsValid){
			return;
		}
		
		String[] selectionArgs = selectionArray.toArray(new String[selectionArray.size()]);
		
		// Query the media store
		c = null;
		// A missing storage permission shows up as SecurityException. The cursor then stays null
		// and the method returns.
		try{
			c = context.getContentResolver().query(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, query,
			selectionArgs, null);
		} catch (SecurityException e){
			e.printStackTrace();
		}

		if (c == null){
			return;
		}
		
		MediaLibraryService mls = null;
		if (context instanceof MediaLibraryService){
			mls = (MediaLibraryService)context;
		}
		
		// Set progress dialog's maximum
		if (mls != null){
			// The total is the media store row count, which includes rows later skipped as already
			// stored or too short; those rows add no progress.
			mls.setTotal(c.getCount());
		}
		
	    db = songDb;
	    SQLiteDatabase sqlDataBase = db.getWritableDatabase();
	    // Opens the artist and album helpers' connections before the statements below, which reach
	    // ArtistList and AlbumList through the song helper's connection.
	    artistDb.getWritableDatabase();
	    albumDb.getWritableDatabase();
		SQLiteStatement addEntry = null, addArtist = null, addAlbum = null, findArtistId = null, findAlbumId = null,
				deleteEntry = null, deleteAlbum = null, deleteArtist = null;
		
		try { 
			// SongList takes fourteen values. Index 1 is never bound and so goes in as NULL,
			// indexes 2 to 11 are bound per song, and the last three are fixed at 0.
			addEntry = sqlDataBase.compileStatement("INSERT INTO SongList"
					+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,0,0,0);");
		} catch (SQLiteException e){
			// Recreate the table and try again
			db.recreateTable();
			sqlDataBase = db.getWritableDatabase();
			artistDb.getWritableDatabase();
			albumDb.getWritableDatabase();
			// After recreateTable the connection is fetched again. A second failure here is not
			// caught and ends the method.
			addEntry = sqlDataBase.compileStatement("INSERT INTO SongList"
					+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,0,0,0);");
		}
		// ArtistList rows are (?, ?) and AlbumList rows are (?, ?, ?, ?). Only the name is bound,
		// plus the artist id and artist name for albums, so index 1 stays NULL.
		try {
			addArtist = sqlDataBase.compileStatement("INSERT OR IGNORE INTO "
					+ "ArtistList VALUES (?, ?);");
		} catch (SQLiteException e){
			// Recreate the table and try again
			artistDb.recreateTable();
			sqlDataBase = db.getWritableDatabase();
			artistDb.getWritableDatabase();
			albumDb.getWritableDatabase();
			addArtist = sqlDataBase.compileStatement("INSERT OR IGNORE INTO "
					+ "ArtistList VALUES (?, ?);");
		}
		try {
			addAlbum = sqlDataBase
					.compileStatement("INSERT OR IGNORE INTO "
							+ "AlbumList VALUES (?, ?, ?, ?);");
		} catch (SQLiteException e){
			// Recreate the table and try again
			albumDb.recreateTable();
			sqlDataBase = db.getWritableDatabase();
			artistDb.getWritableDatabase();
			albumDb.getWritableDatabase();
			addAlbum = sqlDataBase
					.compileStatement("INSERT OR IGNORE INTO "
							+ "AlbumList VALUES (?, ?, ?, ?);");
		}
		
		// These lookups use LIKE with COLLATE NOCASE, so "abba" finds "ABBA". They are needed
		// because executeInsert returns -1 when INSERT OR IGNORE skipped the row.
		findArtistId = sqlDataBase.compileStatement("SELECT "
				+ "_id FROM "
				+ "ArtistList WHERE "
				+ "artist_name LIKE ? COLLATE NOCASE");

		findAlbumId = sqlDataBase.compileStatement("SELECT "
				+ "_id FROM "
				+ "AlbumList WHERE "
				+ "album_name LIKE ? COLLATE NOCASE");

		deleteEntry = sqlDataBase.compileStatement("DELETE FROM "
				+ "SongList WHERE path"
				+ " = ? ;");

		deleteAlbum = sqlDataBase.compileStatement("DELETE FROM "
				+ "AlbumList WHERE _id"
				+ " = ? ;");

		deleteArtist = sqlDataBase.compileStatement("DELETE FROM "
				+ "ArtistList WHERE "
				+ "_id = ? ;");

		// Select all columns
		Cursor s = sqlDataBase.query("SongList",
				MusicLibrary.songColumns, null, null, null, null, null);
		// Holds the paths kept in the database. The insert loop skips any media store row whose
		// path is listed here, so an existing song is not inserted twice.
		ArrayList<String> existingSongs = new ArrayList<String>();
		ArrayList<String> nonExistingSongs = new ArrayList<String>();
		// Compare with found items
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int q = 0; q < s.getCount(); q++) {
				String songPath = s.getString(s
						.getColumnIndex("path"));
				File f = new File(songPath);
				// Check if songs are still available
				if (!f.exists() || !matchesFolder(scanPaths, songPath)) {
					// The file doesn't exist at all or is no longer in monitored directories
					// Add it to ArrayList, it'll be deleted later.
					nonExistingSongs.add(s.getString(s
							.getColumnIndex("path")));
				} else {
					existingSongs.add(songPath);
				}
				s.moveToNext();
			}
			s.close();
		}
		// Remove non existing entries from db
		for (int k = 0; k < nonExistingSongs.size(); k++) {
			deleteEntry.clearBindings();
			deleteEntry.bindString(1, nonExistingSongs.get(k));
			deleteEntry.execute();
		}
		
		
		// On an empty cursor moveToFirst fails, and the first getString below throws
		// CursorIndexOutOfBoundsException. The catch after the loop then passes control straight
		// to progress and cleanup.
		c.moveToFirst();

		long[] foundArtistId;
		long[] foundAlbumId;

		// Loop through the files and add them to the db

		String path = "";
		String duration = "";
		String songName = "";
		String artistName = "";
		String albumName = "";
		String trackNumber = "";
		// Counts songs added since the last progress report. Every 10 songs the service gets
		// addProgress(10); a remainder below 10 is left to finishProgress.
		int timesUpdated = 0;
		int updateInterval = 10;
	
		try {
			do {
				// On cancellation the method returns at once. Rows already inserted stay,
				// finishProgress is not called and the orphan cleanup does not run.
				if (task != null){
					if (task.isCancelled()){
						c.close();
						return;
					}
				}
				
		        path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
		        if (!existingSongs.contains(path)) {
					// Check duration
					duration = c.getString(c
							.getColumnIndex(MediaStore.Audio.Media.DURATION));
					// Each continue below jumps to the do-while condition, so c.moveToNext still
					// runs; the skipped row is not counted for progress.
					if (duration == null) {
						// Ignore file
						continue;
					}
					try {
						// Durations are in milliseconds, so "999" is dropped and "1000" is kept. A
						// non-numeric value is dropped as well.
						if (Long.parseLong(c.getString(c
								.getColumnIndex(MediaStore.Audio.Media.DURATION))) < 1000) {
							// Filter all files shorter than a second
							continue;
						}
					} catch (NumberFormatException e) {
						// Ignore files with an invalid duration
						continue;
					}
					try {
						addEntry.clearBindings();
						addEntry.bindString(2, path);
						// Index 11 gets the insertion time in milliseconds since the epoch.
						addEntry.bindLong(11, System.currentTimeMillis());
		
						songName = c
								.getString(c
										.getColumnIndex(MediaStore.Audio.Media.TITLE));
						// The fallback title spans from the last slash to the last dot; for
						// "/music/Song.mp3" it yields "/Song".
						if (songName == null || songName.equals("<unknown>")) {
							// No title. Take the file name instead.
							songName = path.substring(path.lastIndexOf("/"),
									path.lastIndexOf("."));
						}
						addEntry.bindString(3, songName);
						artistName = c
								.getString(c
										.getColumnIndex(MediaStore.Audio.Media.ARTIST));
						// Only the media store's "<unknown>" placeholder is replaced, by the
						// localized unknown-artist text. The album check below works the same way.
						if (artistName.equals("<unknown>")) {
							// There is no metadata.
							artistName = context
									.getString(R.string.unknownArtist);
						}
						addEntry.bindString(4, artistName);
						albumName = c
								.getString(c
										.getColumnIndex(MediaStore.Audio.Media.ALBUM));
						if (albumName.equals("<unknown>")) {
							// There is no metadata.
							albumName = context.getString(R.string.unknownAlbum);
						}
						addEntry.bindString(5, albumName);
						trackNumber = c
								.getString(c
										.getColumnIndex(MediaStore.Audio.Media.TRACK));
						// A null track binds -1. "3/12" becomes 3, and "/12" becomes "" and then
						// 0.
						if (trackNumber == null) {
							addEntry.bindLong(6, -1);
						} else {
							// Sometimes trackNumber looks like this: 1/10
							// so we'll just use the actual track number and
							// ignore
							// the total track count
							if (trackNumber.contains("/")) {
								trackNumber = trackNumber.substring(0,
										trackNumber.indexOf("/"));
							}
							if (trackNumber.equals("")) {
								trackNumber = "0";
							}
							addEntry.bindLong(6, Integer.parseInt(trackNumber));
						}
						// The duration is stored twice: as milliseconds in column 7 and as
						// formatted text in column 8.
						addEntry.bindLong(
								7,
								Long.parseLong(c.getString(c
										.getColumnIndex(MediaStore.Audio.Media.DURATION))));
						addEntry.bindString(8, MediaUtils.formatDuration(Long
								.parseLong(c.getString(c
										.getColumnIndex(MediaStore.Audio.Media.DURATION)))));
						addArtist.clearBindings();
						// Normalization runs after column 4 was bound, so SongList keeps the raw
						// artist name while ArtistList and AlbumList get it without accents and
						// trimmed. Example: "Beyoncé feat. X" stays as-is in the song row and
						// becomes "Beyonce" for the artist; letters of other scripts stay.
						artistName = Normalizer.normalize(Normalizer.normalize(artistName,
								java.text.Normalizer.Form.NFD).replaceAll(
								"\\p{InCombiningDiacriticalMarks}", ""), java.text.Normalizer.Form.NFC);
						if (artistName.toLowerCase().contains(" feat")) {
							// Remove everything starting from "feat" in the name.
							artistName = artistName.substring(0, artistName
									.toLowerCase().indexOf(" feat"));
						}
						addArtist.bindString(2, artistName);
						addAlbum.clearBindings();
						addAlbum.bindString(2, albumName);
						
						// Insert artist. If it is already in the database the insert
						// is ignored. (INSERT OR IGNORE))
						foundArtistId = new long[3];
						// executeInsert gives the new row id, or -1 when the name already existed
						// and the insert was ignored. In that case the id is looked up by name.
						foundArtistId[0] = addArtist.executeInsert();
						if (foundArtistId[0] == -1) {
							findArtistId.clearBindings();
							findArtistId.bindString(1, artistName);
							foundArtistId[0] = findArtistId.simpleQueryForLong();
						}
						// The album row records the resolved artist id and the normalized artist
						// name, not the song's raw one.
						addAlbum.bindLong(3, foundArtistId[0]);
						addAlbum.bindString(4, artistName);
						
						// Insert album. If it is already in the database the insert is
						// ignored.
						// (INSERT OR IGNORE)
						foundAlbumId = new long[3];
						foundAlbumId[0] = addAlbum.executeInsert();
						// The album id is found in up to three steps: the exact name, then any
						// album whose name contains it, then the newest album by highest _id. -1
						// is stored only when AlbumList is empty.
						if (foundAlbumId[0] == -1) {
							findAlbumId.clearBindings();
							findAlbumId.bindString(1, albumName);
							try {
								// simpleQueryForLong throws SQLiteDoneException when the query
								// returns no row, and that is what moves each step on to the next.
								foundAlbumId[0] = findAlbumId.simpleQueryForLong();
							} catch (SQLiteDoneException e) {
								String fallbackQuery = "SELECT _id"
										+ " FROM AlbumList"
										+ " WHERE album_name"
										+ " LIKE ? COLLATE NOCASE";
								SQLiteStatement fallbackStatement = sqlDataBase
										.compileStatement(fallbackQuery);
								fallbackStatement.clearBindings();
								fallbackStatement.bindString(1, "%" + albumName + "%");
								try {
									foundAlbumId[0] = fallbackStatement.simpleQueryForLong();
								} catch (SQLiteDoneException noMatch) {
									fallbackQuery = "SELECT _id"
											+ " FROM AlbumList"
											+ " ORDER BY _id"
											+ " DESC LIMIT 1";
									fallbackStatement = sqlDataBase.compileStatement(fallbackQuery);
									try {
										foundAlbumId[0] = fallbackStatement.simpleQueryForLong();
									} catch (SQLiteDoneException emptyTable) {
										// This means the database is empty and very
										// first album name is added. Thus the return
										// value is set to -1
										foundAlbumId[0] = -1;
									}
								}
							}
						}
						addEntry.bindLong(9, foundArtistId[0]);
						addEntry.bindLong(10, foundAlbumId[0]);
		
						// Any SQLiteException from the inserts or lookups skips only this song,
						// including SQLiteDoneException from the artist lookup; the loop moves on.
						addEntry.execute();
					
					} catch (SQLiteException e) {
		
						e.printStackTrace();
		
					}
					timesUpdated++;
					if (mls != null && timesUpdated >= updateInterval){
						mls.addProgress(updateInterval);
						timesUpdated = 0;
					}
		        }
			} while (c.moveToNext());
			c.close();
		} catch (CursorIndexOutOfBoundsException e) {
			// The cursor has no valid position: stop adding songs
		}
		
		// finishProgress is reached both after a full loop and after an empty cursor.
		if (mls != null){
			mls.finishProgress();
		}
		
		
		// Removes albums, then artists, that no SongList row references, at the cost of one
		// SongList query per candidate. This is the same pass as removeOrphans.
		s = sqlDataBase.query("AlbumList", new String[] {
				"_id", "album_name",
				"artist_id",
				"artist_name" }, null, null, null, null,
				null);
		// Delete albums that have no songs assigned to them.
		String intermediateQuery = "";
		Cursor intermediate = null;
		ArrayList<Long> removeAlbums = new ArrayList<Long>();
		// Ids are gathered first and deleted only after the cursor over AlbumList is closed, so no
		// deletion runs while that cursor walks the table.
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int i = 0; i < s.getCount(); i++) {
				intermediateQuery = "album_id = ?";
				// Check if the current album has associated songs.
				intermediate = sqlDataBase.query("SongList",
						new String[] { "_id",
								"album_id" },
						intermediateQuery, new String[] { ""
								+ s.getLong(s
										.getColumnIndex("_id")) },
						null, null, null);
				// If not, mark the album for removal
				if (intermediate == null || intermediate.getCount() == 0) {
					removeAlbums.add(s.getLong(s
							.getColumnIndex("_id")));
				}
				if (intermediate != null) {
					intermediate.close();
				}
				// else: leave as it is
				s.moveToNext();
			}
			s.close();
		}
		for (int j = 0; j < removeAlbums.size(); j++) {
			deleteAlbum.clearBindings();
			deleteAlbum.bindLong(1, removeAlbums.get(j));
			deleteAlbum.execute();
		}
		s = sqlDataBase.query("ArtistList", new String[] {
				"_id", "artist_name" }, null,
				null, null, null, null);
		// Delete artists that have no songs assigned to them.
		ArrayList<Long> removeArtists = new ArrayList<Long>();
		// Artists are checked by the artist_id of SongList rows, so the album rows deleted just
		// before play no part in this pass.
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int i = 0; i < s.getCount(); i++) {
				intermediateQuery = "artist_id = ?";
				// Check if the current artist has associated songs.
				intermediate = sqlDataBase.query("SongList",
						new String[] { "_id",
								"artist_id" },
						intermediateQuery, new String[] { ""
								+ s.getLong(s
										.getColumnIndex("_id")) },
						null, null, null);
				// If not, mark the artist for removal
				if (intermediate == null || intermediate.getCount() == 0) {
					removeArtists.add(s.getLong(s
							.getColumnIndex("_id")));
				}
				// else: leave as it is
				if (intermediate != null) {
					intermediate.close();
				}
				s.moveToNext();
			}
			s.close();
		}
		for (int i = 0; i < removeArtists.size(); i++) {
			deleteArtist.clearBindings();
			deleteArtist.bindLong(1, removeArtists.get(i));
			deleteArtist.execute();
		}
	}
	
	/**
	 * Rebuilds the library from the file system rather than the media store. Folders are walked
	 * and rows whose file is gone are deleted; every new file is then read with jaudiotagger and
	 * inserted, and finally albums and artists without songs are removed. Unlike
	 * updateFromMediaStore, a row whose file still exists but lies outside the scan paths is kept.
	 */
	public void rescanLibrary(Context context, AsyncTask task){
		ArrayList<String> scanPaths = MediaUtils.getScanPaths(context);
		ArrayList<File> foundFiles = new ArrayList<File>();
		for (int i = 0; i < scanPaths.size(); i++){
			foundFiles.addAll(scanFiles(context, scanPaths.get(i)));
		}
	    // Statements are compiled without the recreate-and-retry step of updateFromMediaStore, so
	    // a compile failure ends the method with an exception.
	    SQLiteDatabase sqlDataBase = songDb.getWritableDatabase();
		SQLiteStatement addEntry, deleteEntry, addArtist, addAlbum, findArtistId, findAlbumId, deleteAlbum, deleteArtist;
		addEntry = sqlDataBase.compileStatement("INSERT INTO SongList"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,0,0,0);");
		deleteEntry = sqlDataBase.compileStatement("DELETE FROM "
				+ "SongList WHERE path"
				+ " = ? ;");
		addArtist = sqlDataBase.compileStatement("INSERT OR IGNORE INTO "
				+ "ArtistList VALUES (?, ?);");
		addAlbum = sqlDataBase
				.compileStatement("INSERT OR IGNORE INTO "
						+ "AlbumList VALUES (?, ?, ?, ?);");
		findArtistId = sqlDataBase.compileStatement("SELECT "
				+ "_id FROM "
				+ "ArtistList WHERE "
				+ "artist_name LIKE ? COLLATE NOCASE");
		findAlbumId = sqlDataBase.compileStatement("SELECT "
				+ "_id FROM "
				+ "AlbumList WHERE "
				+ "album_name LIKE ? COLLATE NOCASE");
		deleteAlbum = sqlDataBase.compileStatement("DELETE FROM "
				+ "AlbumList WHERE _id"
				+ " = ? ;");
		deleteArtist = sqlDataBase.compileStatement("DELETE FROM "
				+ "ArtistList WHERE "
				+ "_id = ? ;");
		Cursor s = sqlDataBase.query("SongList",
				MusicLibrary.songColumns, null, null, null, null, null);
		ArrayList<String> nonExistingSongs = new ArrayList<String>();
		// Compare with found items
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int q = 0; q < s.getCount(); q++){
				String currentPath = s.getString(s.getColumnIndex("path"));
				// A stored path that was found on disk is removed from foundFiles, so only files
				// not yet in the database get their tags read.
				int pos = indexOfFile(foundFiles, currentPath);
				// Songs already in the db are not scanned again
				if (pos > -1){
					foundFiles.remove(pos);
				}
				File f = new File(currentPath);
				// Check if songs are still available
				if (!f.exists()){
					// The file doesn't exist at all.
					// Add it to ArrayList, it'll be deleted later.
					nonExistingSongs.add(s.getString(s.getColumnIndex("path")));
				}
				s.moveToNext();
			}
			s.close();
		}
		for (int k = 0; k < nonExistingSongs.size(); k++) {
			deleteEntry.clearBindings();
			deleteEntry.bindString(1, nonExistingSongs.get(k));
			deleteEntry.execute();

		}
		
		// DELETE OLD FILES FINISHED
		// NOW SCAN NEW FILES
		MediaLibraryService mls = null;
		if (context instanceof MediaLibraryService){
			mls = (MediaLibraryService)context;
		}
		if (mls != null){
			// The total is set after that pruning, so it counts only new files.
			mls.setTotal(foundFiles.size());
		}
		// Tags are read for all files first and written to the database in a second loop, so all
		// Song objects stay in memory until writing starts.
		ArrayList<Song> foundSongObjects = new ArrayList<Song>();
		ArrayList<Long> foundArtistId = new ArrayList<Long>();
		ArrayList<Long> foundAlbumId = new ArrayList<Long>();
		// Cancellation returns before the write loop: deletions already made stay, and no new song
		// is inserted.
		for (int i = 0; i < foundFiles.size(); i++){
			if (task != null){
				if (task.isCancelled()){
					return;
				}
			}
			Tag tag = null;
			AudioFile f = null;
			Song song = new Song();
			song.path = foundFiles.get(i).getAbsolutePath();
			try {
				// A file that jaudiotagger cannot read or parse leaves f null and is left out of
				// the library.
				f = AudioFileIO.read(new File(song.path));
				tag = f.getTag();
			} catch (CannotReadException | InvalidAudioFrameException
					| ReadOnlyFileException | TagException | IOException e) {
				e.printStackTrace();
			}			
			if (f != null){
				// A file without a tag gets its file name, extension included, as the title, with
				// the localized unknown album and artist names.
				if (tag == null){
					// No tag: use the file name and default names
					song.title = foundFiles.get(i).getName();
					song.album = context.getString(R.string.unknownAlbum);
					song.artist = context.getString(R.string.unknownArtist);
					// getTrackLength gives whole seconds, multiplied by 1000 to match the
					// milliseconds used elsewhere; a 215 s track stores 215000.
					song.duration = ((long)f.getAudioHeader().getTrackLength())*1000;
					song.durationText = MediaUtils.formatDuration(song.duration);
				} else {
					song.title = tag.getFirst(FieldKey.TITLE);
					song.album = tag.getFirst(FieldKey.ALBUM);
					song.artist = tag.getFirst(FieldKey.ARTIST);
					song.duration = ((long)f.getAudioHeader().getTrackLength())*1000;
					song.durationText = MediaUtils.formatDuration(song.duration);
					// "3/12" gives 3, and "" or a missing value gives 0. " 7 " is trimmed to 7,
					// and text such as "A1" gives 0.
					String trackNumber = tag.getFirst(FieldKey.TRACK);
					if (trackNumber != null){
						if (trackNumber.contains("/")) {
							trackNumber = trackNumber.substring(0,
									trackNumber.indexOf("/"));
						}
						if (trackNumber.equals("")) {
							trackNumber = "0";
						}
						// A track tag that is no number counts as 0
						try {
							song.trackNumber = Integer.parseInt(trackNumber.trim());
						} catch (NumberFormatException e) {
							song.trackNumber = 0;
						}
					} else {
						song.trackNumber = 0;
					}
				}
				foundSongObjects.add(song);
			}
			// Progress jumps by 5 at i = 0, 5, 10 and so on. For 12 files that is three steps, 15
			// in all, before finishProgress.
			if (mls != null && i % 5 == 0){
				mls.addProgress(5);
			}
		}
		if (mls != null){
			mls.finishProgress();
		}
		// Artist and album ids are resolved as in updateFromMediaStore, but without the album
		// fallback chain. If the album lookup finds no row, it throws SQLiteDoneException, a
		// SQLiteException, and that song is skipped.
		for (int i = 0; i < foundSongObjects.size(); i++){
			// Each list holds one id per song, and clearing it first makes index 0 the current
			// song's id.
			foundArtistId.clear();
			foundAlbumId.clear();
			try {
				addEntry.clearBindings();
				addEntry.bindString(2, foundSongObjects.get(i).path);
				addEntry.bindLong(11, System.currentTimeMillis());
				addEntry.bindString(3, foundSongObjects.get(i).title);
				addEntry.bindString(4, foundSongObjects.get(i).artist);
				addEntry.bindString(5, foundSongObjects.get(i).album);
				// The track number is bound as read, so songs without one store 0 here, while the
				// media store path stores -1.
				addEntry.bindLong(6, foundSongObjects.get(i).trackNumber);
				addEntry.bindLong(7,
						foundSongObjects.get(i).duration);
				addEntry.bindString(8, foundSongObjects.get(i).durationText);
				
				addArtist.clearBindings();
				// As in updateFromMediaStore, SongList keeps the raw artist, while ArtistList and
				// AlbumList get the accent-free name cut before " feat".
				String artistName = Normalizer.normalize(Normalizer.normalize(foundSongObjects.get(i).artist,
						java.text.Normalizer.Form.NFD).replaceAll(
							"\\p{InCombiningDiacriticalMarks}", ""), java.text.Normalizer.Form.NFC);
				if (artistName.toLowerCase().contains(" feat")) {
					// Remove everything starting from "feat" in the name.
					artistName = artistName.substring(0, artistName
							.toLowerCase().indexOf(" feat"));
				}
				addArtist.bindString(2, artistName);
				addAlbum.clearBindings();
				addAlbum.bindString(2, foundSongObjects.get(i).album);
					
				// Insert artist. If it is already in the database the insert
				// is ignored. (INSERT OR IGNORE))
				foundArtistId.add(addArtist.executeInsert());
				if (foundArtistId.get(0) == -1) {
					findArtistId.clearBindings();
					findArtistId.bindString(1, artistName);
					foundArtistId.set(0, findArtistId.simpleQueryForLong());
				}
				addAlbum.bindLong(3, foundArtistId.get(0));
				addAlbum.bindString(4, artistName);
					
				// Insert album. If it is already in the database the insert is
				// ignored.
				// (INSERT OR IGNORE)
				foundAlbumId.add(addAlbum.executeInsert());
				if (foundAlbumId.get(0) == -1) {
					findAlbumId.clearBindings();
					findAlbumId.bindString(1, foundSongObjects.get(i).album);
					foundAlbumId.set(0, findAlbumId.simpleQueryForLong());
				}
				addEntry.bindLong(9, foundArtistId.get(0));
				addEntry.bindLong(10, foundAlbumId.get(0));
	
				addEntry.execute();
					
				} catch (SQLiteException e) {
	
					e.printStackTrace();
	
				}
		}
		
		// The same orphan pass as in updateFromMediaStore and removeOrphans.
		s = sqlDataBase.query("AlbumList", new String[] {
				"_id", "album_name",
				"artist_id",
				"artist_name" }, null, null, null, null,
				null);
		// Delete albums that have no songs assigned to them.
		String intermediateQuery = "";
		Cursor intermediate = null;
		ArrayList<Long> removeAlbums = new ArrayList<Long>();
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int i = 0; i < s.getCount(); i++) {
				intermediateQuery = "album_id = ?";
				// Check if the current album has associated songs.
				intermediate = sqlDataBase.query("SongList",
						new String[] { "_id",
								"album_id" },
						intermediateQuery, new String[] { ""
								+ s.getLong(s
										.getColumnIndex("_id")) },
						null, null, null);
				// If not, mark the album for removal
				if (intermediate == null || intermediate.getCount() == 0) {
					removeAlbums.add(s.getLong(s
							.getColumnIndex("_id")));
				}
				if (intermediate != null) {
					intermediate.close();
				}
				// else: leave as it is
				s.moveToNext();
			}
			s.close();
		}
		for (int j = 0; j < removeAlbums.size(); j++) {
			deleteAlbum.clearBindings();
			deleteAlbum.bindLong(1, removeAlbums.get(j));
			deleteAlbum.execute();
		}
		s = sqlDataBase.query("ArtistList", new String[] {
				"_id", "artist_name" }, null,
				null, null, null, null);
		// Delete artists that have no songs assigned to them.
		ArrayList<Long> removeArtists = new ArrayList<Long>();
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int i = 0; i < s.getCount(); i++) {
				intermediateQuery = "artist_id = ?";
				// Check if the current artist has associated songs.
				intermediate = sqlDataBase.query("SongList",
						new String[] { "_id",
								"artist_id" },
						intermediateQuery, new String[] { ""
								+ s.getLong(s
										.getColumnIndex("_id")) },
						null, null, null);
				// If not, mark the artist for removal
				if (intermediate == null || intermediate.getCount() == 0) {
					removeArtists.add(s.getLong(s
							.getColumnIndex("_id")));
				}
				// else: leave as it is
				if (intermediate != null) {
					intermediate.close();
				}
				s.moveToNext();
			}
			s.close();
		}
		for (int i = 0; i < removeArtists.size(); i++) {
			deleteArtist.clearBindings();
			deleteArtist.bindLong(1, removeArtists.get(i));
			deleteArtist.execute();
		}

	}
	
	/**
	 * Writes one song's edited metadata back by path. Its artist and album are resolved or
	 * created, and its SongList row is updated. Albums and artists left without songs are then
	 * removed, and reloadIntent is broadcast with the song's id.
	 */
	public void updateSong(Context context, Song song){
		SQLiteDatabase db = songDb.getWritableDatabase();
		SQLiteStatement addArtist = db
				.compileStatement("INSERT OR IGNORE INTO "
						+ "ArtistList VALUES (?, ?);");
		SQLiteStatement addAlbum = db
				.compileStatement("INSERT OR IGNORE INTO "
						+ "AlbumList VALUES (?, ?, ?, ?);");
		SQLiteStatement findArtistId = db.compileStatement("SELECT "
				+ "_id FROM "
				+ "ArtistList WHERE "
				+ "artist_name LIKE ? COLLATE NOCASE");
		SQLiteStatement findAlbumId = db.compileStatement("SELECT "
				+ "_id FROM "
				+ "AlbumList WHERE "
				+ "album_name LIKE ? COLLATE NOCASE");
		addArtist.clearBindings();
		// Uses the same normalization as the scans: "Motörhead feat. Y" becomes "Motorhead" for
		// ArtistList and AlbumList, while SongList gets song.artist unchanged.
		String artist_name= Normalizer.normalize(Normalizer.normalize(song.artist,
				java.text.Normalizer.Form.NFD).replaceAll(
					"\\p{InCombiningDiacriticalMarks}", ""), java.text.Normalizer.Form.NFC);
		if (artist_name.toLowerCase().contains(" feat")) {
			// Remove everything starting from "feat" in the name.
			artist_name = artist_name.substring(0, artist_name
					.toLowerCase().indexOf(" feat"));
		}
		addArtist.bindString(2, artist_name);
		addAlbum.clearBindings();
		addAlbum.bindString(2, song.album);
		long artistId = addArtist.executeInsert();
		if (artistId == -1) {
			findArtistId.clearBindings();
			findArtistId.bindString(1, artist_name);
			artistId = findArtistId.simpleQueryForLong();
		}
		addAlbum.bindLong(3, artistId);
		addAlbum.bindString(4, artist_name);
		// As elsewhere, -1 means the album name already existed. If the lookup then finds no row,
		// SQLiteDoneException is thrown out of this method.
		long albumId = addAlbum.executeInsert();
		if (albumId == -1){
			findAlbumId.clearBindings();
			findAlbumId.bindString(1, song.album);
			albumId = findAlbumId.simpleQueryForLong();
		}
		// The resolved ids are also written into the passed Song, so the caller sees them.
		song.artistId = artistId;
		song.albumId = albumId;
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("song_name", song.title);
		updatedValues.put("album_id", song.albumId);
		updatedValues.put("artist_id", song.artistId);
		updatedValues.put("artist_name", song.artist);
		updatedValues.put("album_name", song.album);
		updatedValues.put("tracknum", song.trackNumber);
		// The row is matched by exact path, and its duration and path are left as they were.
		db.update("SongList", updatedValues, "path = ?", new String[]{song.path});
		// Runs after the update, so the artist or album the song just left is removed when no
		// other song uses it.
		this.removeOrphans();
		// The id goes into the shared static Intent, so the extra remains set on it afterwards.
		MusicLibrary.reloadIntent.putExtra("SingleSong", song.id);
		context.sendBroadcast(MusicLibrary.reloadIntent);
	}

	/**
	 * Closes every helper. The SQLiteDatabase objects returned by the getters below come from
	 * these helpers.
	 */
	public void closeDatabases() {
		songDb.close();
		artistDb.close();
		albumDb.close();
	}

	/**
	 * Empties the library by calling recreateTable on each helper.
	 */
	public void resetDatabases() {
	        songDb.recreateTable();
	        artistDb.recreateTable();
	        albumDb.recreateTable();
	}
	
	/**
	 * Returns the album's artist from its SongList rows: the first row's artist, cut before "
	 * feat". If three rows name a different artist, it returns the localized various-artists text
	 * instead, and it returns "" when the album has no songs.
	 */
	public static String getAlbumArtistName(Context context, long albumId) {
		String ret = "";
		SongDbHelper db = new SongDbHelper(context);
		String query = "album_id = ?";
		Cursor c = db.getReadableDatabase().query("SongList",
				new String[] { "album_id",
						"artist_name" },
				query, new String[] { ((Long) albumId).toString() }, null,
				null, null);
		if (c != null) {
			try {
				c.moveToFirst();
				ret = c.getString(c
						.getColumnIndex("artist_name"));
				String newArtist = "";
				// Strip featured artists from the artist name
				if (ret.toLowerCase().contains(" feat")) {
					ret = ret.substring(0,
							ret.toLowerCase().indexOf(" feat"));
				}
				int differentArtists = 0;
				// The loop starts at the first row, which matches itself and counts nothing. For
				// rows A, A feat. B, C, D, C, the rows C, D and C differ from A after cutting, and
				// the third of them yields various artists.
				do {
					if (differentArtists < 3) {
						newArtist = c
								.getString(c
										.getColumnIndex("artist_name"));
						// Strip featured artists from the artist name
						if (newArtist.toLowerCase().contains(" feat")) {
							newArtist = newArtist
									.substring(0, newArtist.toLowerCase()
											.indexOf(" feat"));
						}
						// Three songs by another artist than the first one
						// mark a compilation album.
						if (!ret.toLowerCase().equals(newArtist.toLowerCase())
								&& ++differentArtists == 3) {
							ret = context.getString(R.string.variousArtists);
							break;
						}
					}
				} while (c.moveToNext());
			} catch (SQLiteException e) {

			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			c.close();
		}
		db.close();
		return ret;
	}
	
	/**
	 * Returns the artist_id of the first SongList row for this album, or -1 when no row exists.
	 * Unlike getAlbumArtistName, it has no various-artists case.
	 */
	public static Long getAlbumArtistId(Context context, long albumId) {
		long ret = -1;
		SongDbHelper db = new SongDbHelper(context);
		String query = "album_id = ?";
		Cursor c = db.getReadableDatabase().query("SongList",
				new String[] { "album_id",
						"artist_id" }, query,
				new String[] { ((Long) albumId).toString() }, null, null, null);
		if (c != null) {
			try {
				c.moveToFirst();
				ret = c.getLong(c.getColumnIndex("artist_id"));
			} catch (SQLiteException e) {

			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			c.close();
		}
		db.close();
		return ret;
	}

	/**
	 * Reads the name from ArtistList by _id, so it returns the normalized name, not the raw one
	 * kept in SongList. Returns "" when the id is unknown.
	 */
	public static String getArtistName(Context context, long artistId) {
		String ret = "";
		ArtistDbHelper db = new ArtistDbHelper(context);
		Cursor c = db.getReadableDatabase().query("ArtistList",
				new String[] { "_id", "artist_name" },
				"_id = ?",
				new String[] { ((Long) artistId).toString() }, null, null, null);
		if (c != null) {
			try {
				c.moveToFirst();
				ret = c.getString(c.getColumnIndex("artist_name"));
			} catch (SQLiteException e) {

			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			c.close();
		}
		db.close();
		return ret;
	}
	
	/**
	 * Returns null instead of throwing when the database is locked, so callers must check for
	 * null. The album and artist getters below behave the same way.
	 */
	public SQLiteDatabase getSongDatabase() {
		SQLiteDatabase db;
		try {
			db = songDb.getReadableDatabase();
		} catch (SQLiteDatabaseLockedException e) {
			return null;
		}
		return db;
	}

	public SQLiteDatabase getAlbumDatabase() {
		SQLiteDatabase db;
		try {
			db = albumDb.getReadableDatabase();
		} catch (SQLiteDatabaseLockedException e) {
			return null;
		}
		return db;
	}

	public SQLiteDatabase getArtistDatabase() {
		SQLiteDatabase db;
		try {
			db = artistDb.getReadableDatabase();
		} catch (SQLiteDatabaseLockedException e) {
			return null;
		}
		return db;
	}
	
	/**
	 * Deletes albums, then artists, that no SongList row references, reaching all three tables
	 * through the song helper's connection. updateSong calls it after each edit.
	 */
	public void removeOrphans() {
		// Remove orphans
		SQLiteDatabase sqlDataBase = songDb.getWritableDatabase();
		SQLiteStatement deleteAlbum = sqlDataBase.compileStatement("DELETE FROM "
				+ "AlbumList WHERE _id"
				+ " = ? ;");
		SQLiteStatement deleteArtist = sqlDataBase.compileStatement("DELETE FROM "
				+ "ArtistList WHERE "
				+ "_id = ? ;");
		Cursor s;
		s = sqlDataBase.query("AlbumList", new String[] {
				"_id", "album_name",
				"artist_id",
				"artist_name" }, null, null, null, null,
				null);
		// Delete albums that have no songs assigned to them.
		String intermediateQuery = "";
		Cursor intermediate = null;
		ArrayList<Long> removeAlbums = new ArrayList<Long>();
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int i = 0; i < s.getCount(); i++) {
				intermediateQuery = "album_id = ?";
				// Check if the current album has associated songs.
				intermediate = sqlDataBase.query("SongList",
						new String[] { "_id",
								"album_id" },
						intermediateQuery, new String[] { ""
								+ s.getLong(s
										.getColumnIndex("_id")) },
						null, null, null);
				// If not, mark the album for removal
				if (intermediate == null || intermediate.getCount() == 0) {
					removeAlbums.add(s.getLong(s
							.getColumnIndex("_id")));
				}
				if (intermediate != null) {
					intermediate.close();
				}
				// else: leave as it is
				s.moveToNext();
			}
			s.close();
		}
		for (int j = 0; j < removeAlbums.size(); j++) {
			deleteAlbum.clearBindings();
			deleteAlbum.bindLong(1, removeAlbums.get(j));
			deleteAlbum.execute();
		}
		s = sqlDataBase.query("ArtistList", new String[] {
				"_id", "artist_name" }, null,
				null, null, null, null);
		// Delete artists that have no songs assigned to them.
		ArrayList<Long> removeArtists = new ArrayList<Long>();
		if (s != null && s.getCount() > 0) {
			s.moveToFirst();
			for (int i = 0; i < s.getCount(); i++) {
				intermediateQuery = "artist_id = ?";
				// Check if the current artist has associated songs.
				intermediate = sqlDataBase.query("SongList",
						new String[] { "_id",
								"artist_id" },
						intermediateQuery, new String[] { ""
								+ s.getLong(s
										.getColumnIndex("_id")) },
						null, null, null);
				// If not, mark the artist for removal
				if (intermediate == null || intermediate.getCount() == 0) {
					removeArtists.add(s.getLong(s
							.getColumnIndex("_id")));
				}
				// else: leave as it is
				if (intermediate != null) {
					intermediate.close();
				}
				s.moveToNext();
			}
			s.close();
		}
		for (int i = 0; i < removeArtists.size(); i++) {
			deleteArtist.clearBindings();
			deleteArtist.bindLong(1, removeArtists.get(i));
			deleteArtist.execute();
		}

	}
		
}
