/*
 * Builds a Playlist from an address. The four smart-playlist addresses are handed to
 * SmartPlaylists, and anything else is read as an m3u file. A null or empty address falls back to
 * an .m3u file in the app's private playlists folder. songsFromFile keeps only the lines that name
 * existing files. It fills each Song from the SongList row with the same path, or from the file's
 * own tags when no row matches. It casts the Context to NowPlayingActivity to reach the song
 * database and closes that database when it is done.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.db.Song;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * This class loads a Playlist by its url
 *
 */
public class PlaylistLoader
{
	/**
	 * Returns the playlist with the given url
	 * @param c Calling activity
	 * @param url Playlist url
	 * @return The playlist
	 */
	public static Playlist loadPlaylist(Context c, String url)
	{
		// The smart addresses are checked first, and equals is called on the constant, so a null
		// url passes through safely.
		if(SmartPlaylists.recentlyAddedUri.equals(url))
			return SmartPlaylists.recentlyAdded(c);
		else if(SmartPlaylists.favoritesUri.equals(url))
			return SmartPlaylists.favorites(c);
		else if(SmartPlaylists.mostPlayedUri.equals(url))
			return SmartPlaylists.mostPlayed(c);
		else if(SmartPlaylists.mostSkippedUri.equals(url))
			return SmartPlaylists.mostSkipped(c);

		Playlist p = new Playlist();

		// This is triggered if a empty File uri is given
		if(url == null || url.equals(""))
		{
			// Starting from url means that, when no .m3u file turns up, the original null or ""
			// survives and the checks below return the empty playlist.
			String parsedUrl = url;

			File root = new File(c.getFilesDir() + "/playlists/");
			File[] files = root.listFiles();

			// listFiles gives null while the folder does not exist
			for (int i = 0; files != null && i < files.length; i++)
			{
				// Each match overwrites parsedUrl, so with several .m3u files the last one
				// listFiles returns wins, and listFiles gives no set order.
				if (files[i].getAbsolutePath().endsWith(".m3u"))
					parsedUrl = files[i].getAbsolutePath();
			}
			url = parsedUrl;
		}

		if(url != null)
		{
			if(url.equals("")) // No playlist file found
				return p;

			File f = new File(url);
			// The file name must contain a dot; the name is the part before the last one, e.g.
			// "/p/Road Trip.m3u" gives "Road Trip".
			p.name = f.getName().substring(0, f.getName().lastIndexOf(".")); // Title
			p.path = url; // url

			// Read all songs from file
			p.songs = songsFromFile(c, f);
		}

		// For a null url, p comes back with name, path and songs left unset.
		return p;
	}

	/**
	 * Imports songs from a m3u file
	 * @param context Calling activity
	 * @param f File
	 * @return List of songs
	 */
	public static ArrayList<Song> songsFromFile(Context context, File f)
	{
		ArrayList<String> songs = new ArrayList<>();

		try {
			FileInputStream in = new FileInputStream(f);
			BufferedReader r = new BufferedReader(new InputStreamReader(in));

			String line;
			// Each line is used as a path as it stands, so directive lines such as #EXTINF and
			// paths to missing files are dropped.
			while((line = r.readLine()) != null)
			{
				File songFile = new File(line);
				if(songFile.exists()) // Check if song exist
					songs.add(songFile.getAbsolutePath());
			}
			// Paths collected before an IOException are still looked up below.
			r.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Open database
		ArrayList<Song> result = new ArrayList<>();
		SQLiteDatabase db = ((NowPlayingActivity)context).getDbHelper().getSongDatabase();

		for(int i = 0; i < songs.size(); i++)
		{
			Song s = new Song();
			s.path = songs.get(i);

			// The match is on the exact absolute path, and only the first matching row is used.
			Cursor c = db.query("SongList", MusicLibrary.songColumns, "path = ?", new String[]{songs.get(i)}, null, null, null);
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				try{
					s.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
					s.artistId = c.getLong(c.getColumnIndex("artist_id"));
					s.albumId = c.getLong(c.getColumnIndex("album_id"));
					s.trackNumber = c.getInt(c.getColumnIndex("tracknum"));
					s.title = c.getString(c.getColumnIndex("song_name"));
					s.album = c.getString(c.getColumnIndex("album_name"));
					s.artist = c.getString(c.getColumnIndex("artist_name"));
					s.durationText = c.getString(c.getColumnIndex("duration_text"));
					s.duration = c.getLong(c.getColumnIndex("duration_long"));
					result.add(s);
				}catch(CursorIndexOutOfBoundsException e) {
					// When the cursor cannot be read, this song is left out of the result.
					e.printStackTrace();
				}
				c.close();
			}
			else // ...otherwise read the tags from the file
			{
				try
				{
					AudioFile audioFile = AudioFileIO.read(new File(s.path));

					if(audioFile != null) // Read tags
					{
						Tag tag = audioFile.getTag();

						if(tag != null)
						{
							s.title = tag.getFirst(FieldKey.TITLE);
							if(s.title == null || s.title.equals(""))
								s.title = new File(s.path).getName();
							// The id -1 marks a song that is not in the library database.
							s.id = -1;
							s.artistId = -1;
							s.albumId = -1;
							s.album = tag.getFirst(FieldKey.ALBUM);
							if(s.album == null || s.album.equals(""))
								s.album = context.getString(R.string.unknownAlbum);
							s.artist = tag.getFirst(FieldKey.ARTIST);
							if(s.artist == null || s.artist.equals(""))
								s.artist = context.getString(R.string.unknownArtist);
							String track = tag.getFirst(FieldKey.TRACK);
							if(track != null)
							{
								// A total is cut off, e.g. "3/12" becomes "3", and an empty or
								// non-numeric value then parses to 0.
								if (track.contains("/"))
									track = track.substring(0, track.indexOf("/"));
								// A track tag that is empty or no number counts as 0
								try {
									s.trackNumber = Integer.parseInt(track.trim());
								} catch (NumberFormatException e) {
									s.trackNumber = 0;
								}
							}
							else
								s.trackNumber = 0;


							// The track length is in seconds, so 215 becomes 215000 ms.
							s.duration = audioFile.getAudioHeader().getTrackLength()*1000L;
							s.durationText = MediaUtils.formatDuration(s.duration);

						}
						// A file without a tag is still added, with only its path set.
						result.add(s);
					}

				}catch(IllegalArgumentException | IOException | CannotReadException | ReadOnlyFileException | TagException | InvalidAudioFrameException e){
					// A file that jaudiotagger cannot read is skipped.
					e.printStackTrace(); }
			}
		}

		// The database is closed here and not by the caller.
		db.close();

		// Songs keep the order of the file, minus the skipped ones.
		return result;
	}
}
