package de.melmemex.flatnote.art;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Playlist;

import java.util.ArrayList;

/**
 * This class generates all standard Smartlists
 *
 */
public class SmartPlaylists
{
	/**
	 * Pseudo-urls that loadPlaylist checks before treating a url as a file path.
	 */
	public static String recentlyAddedUri = "flatnote://RecentlyAdded";
	public static String favoritesUri = "flatnote://Favorites";
	public static String mostPlayedUri = "flatnote://MostPlayed";
	public static String mostSkippedUri = "flatnote://MostSkipped";
	
	/**
	 * Returns all songs which were added within the last n days
	 * n is set in settings and default to 7 days
	 * @param context Calling app
	 * @return List of all recently added songs as playlistitem
	 */
	public static Playlist recentlyAdded(Context context)
	{
		Playlist rap = new Playlist();
		rap.name = context.getString(R.string.PlaylistRecentlyAdded);
		rap.path = recentlyAddedUri;
		
		// Open DB
		SQLiteDatabase mdb = new MusicLibrary(context).getSongDatabase();
		
		// Get current time
		long now = System.currentTimeMillis();
		// Calculate time to subtract
		long maxAge = ((MyApplication)context.getApplicationContext()).getSettings().getInteger("RecentlyAddedDays")
						* 24L * 60 * 60 * 1000;
		
		// Read songs
		rap.songs = new ArrayList<>();
		// The cutoff is now minus the days setting in milliseconds, e.g. 7 days is 604800000 ms.
		// Songs count as recent when date_added is at or after that cutoff.
		Cursor c = mdb.query("SongList", MusicLibrary.songColumns, 
				"date_added >= ?", new String[]{""+(now-maxAge)}, 
				null, null, "date_added DESC");
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				
				// The do-while relies on moveToFirst having succeeded, which the count check above
				// ensures.
				do{
					rap.songs.add(MediaUtils.songFromCursor(c));
				}while(c.moveToNext());
			}
			
			c.close();
		}
		// Each method opens its own MusicLibrary database and closes it after the cursor is
		// closed.
		mdb.close();
		
		return rap;
	}
	
	/**
	 * Returns all songs which are marked as favorite
	 * @param context Calling app
	 * @return List of all favorites
	 */
	public static Playlist favorites(Context context)
	{
		Playlist f = new Playlist();
		f.name = context.getString(R.string.PlaylistFavorites);
		f.path = favoritesUri;
		
		// Open DB
		SQLiteDatabase mdb = new MusicLibrary(context).getSongDatabase();
		
		// Read songs
		f.songs = new ArrayList<>();
		// Favorites are rows with fave = 1, sorted by title ignoring case.
		Cursor c = mdb.query("SongList", MusicLibrary.songColumns,
				"fave = ?", new String[]{"1"},
				null, null, "song_name COLLATE NOCASE ASC");
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				
				do
				{
					f.songs.add(MediaUtils.songFromCursor(c));
				}while(c.moveToNext());
			}
			
			c.close();
		}
		mdb.close();
		
		return f;
	}
	
	/**
	 * Returns a list of the most played songs
	 * Limits the number to 100 by default. Can be changed in settings
	 * @param context Calling app
	 * @return List of most played songs
	 */
	public static Playlist mostPlayed(Context context)
	{
		Playlist playlist = new Playlist();
		playlist.name = context.getString(R.string.PlaylistMostPlayed);
		playlist.path = mostPlayedUri;
		
		// Open DB
		SQLiteDatabase mdb = new MusicLibrary(context).getSongDatabase();
		
		// Read songs
		playlist.songs = new ArrayList<>();
		
		Settings2 s = ((MyApplication)context.getApplicationContext()).getSettings();
		// Only songs played at least once are included. The limit setting becomes the SQL LIMIT,
		// which defaults to 100.
		Cursor c = mdb.query("SongList", MusicLibrary.songColumns,
				"playcount >= ?", new String[]{"1"},
				null, null, "playcount DESC", ""+s.getInteger("MostPlayedLimit"));
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				
				do{
					playlist.songs.add(MediaUtils.songFromCursor(c));
				}while(c.moveToNext());
			}
			
			c.close();
		}
		mdb.close();
		
		return playlist;
	}
	
	/**
	 * Returns a list of the most skipped songs
	 * Limits the number to 100 by default. Can be changed in settings
	 * @param context Calling app
	 * @return List of most skipped songs
	 */
	public static Playlist mostSkipped(Context context)
	{
		Playlist playlist = new Playlist();
		playlist.name = context.getString(R.string.PlaylistMostSkipped);
		playlist.path = mostSkippedUri;
		
		// Open DB
		SQLiteDatabase mdb = new MusicLibrary(context).getSongDatabase();
		
		// Read songs
		playlist.songs = new ArrayList<>();
		
		Settings2 s = ((MyApplication)context.getApplicationContext()).getSettings();
		// Works like mostPlayed, but uses skipcount and MostSkippedLimit.
		Cursor c = mdb.query("SongList", MusicLibrary.songColumns,
				"skipcount >= ?", new String[]{"1"},
				null, null, "skipcount DESC", ""+s.getInteger("MostSkippedLimit"));
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				
				do{
					playlist.songs.add(MediaUtils.songFromCursor(c));
				}while(c.moveToNext());
			}
			
			c.close();
		}
		mdb.close();
		
		return playlist;
	}
}
