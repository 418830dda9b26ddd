/*
 * Reads the embedded lyrics tag of a song's audio file through jaudiotagger. A song without a path
 * yields an empty string. An unreadable file, a missing tag or an empty lyrics field yields a
 * localized notice joined to a search hint.
 */
package de.melmemex.flatnote.art;

import android.content.Context;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.db.Song;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class LyricsLoader
{
	public static String getLyrics(Context context, Song s)
	{
		String result = null;
		if(s.path == null)
			return "";
		try {
			AudioFile f = new AudioFileIO().readFile(new File(s.path));
			Tag tag = f.getTag();

			if(tag != null)
				result = tag.getFirst(FieldKey.LYRICS);
		} catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
			e.printStackTrace();
		}
		
		// A failed read leaves result null, so it gets the same notice as an empty lyrics field.
		if(result == null || result.equals(""))
			result = context.getString(R.string.noLyrics)+"\n\n"+context.getString(R.string.lyricSearch);
		
		return result;
	}
}
