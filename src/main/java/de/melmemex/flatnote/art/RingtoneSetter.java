package de.melmemex.flatnote.art;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import de.melmemex.flatnote.db.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class sets the given song as a new ringtone/notification sound/alarm
 *
 */
public class RingtoneSetter
{
	/**
	 * Copies the song into the Ringtones folder on external storage, registers it with MediaStore
	 * and makes it the default sound for type, a RingtoneManager TYPE_* value.
	 */
	public static void setRingtone(Context ctx, Song s, int type)
	{
		if(s == null)
			return;

		String path = s.path;
		if(path == null)
			return;

		// Keeps the leading slash, e.g. "/music/a.mp3" gives "/a.mp3". The File(parent, child)
		// constructor resolves it under Ringtones.
		path = path.substring(path.lastIndexOf("/"));

		// Target file in /Ringtones
		File storepath = new File(Environment.getExternalStorageDirectory()+"/Ringtones/", path);

		// From API 29 on, the media store makes the file: the row names it by display name and
		// relative path, and the data is written through the row's Uri after the insert.
		boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		boolean exists = storepath.exists();

		// Create the new file and copy the data
		if(!exists && !scoped)
		{
			// An existing copy with the same file name is reused, not overwritten.
			try {
				copy(s.path, new FileOutputStream(storepath));
			} catch (IOException e) {
				e.printStackTrace();
				// A part copy would be taken for a finished one next time
				storepath.delete();
				return;
			}
		}

		String mime = "";
		String extension = MimeTypeMap.getFileExtensionFromUrl(storepath.getName());
		if(extension != null)
		{
			// When MimeTypeMap finds no extension in the name, the text after the last dot is used
			// instead.
			if(extension.equals(""))
				extension = path.substring(path.lastIndexOf(".")+1);

			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		ContentValues values = new ContentValues();
		if(scoped)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, storepath.getName());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/");
		}
		else
			values.put(MediaStore.MediaColumns.DATA, storepath.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, s.title);
		values.put(MediaStore.MediaColumns.SIZE, storepath.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		values.put(MediaStore.Audio.Media.ARTIST, s.artist);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(storepath.getAbsolutePath());
		// A reused copy gets no second row: its row is looked up below.
		Uri newUri = scoped && exists ? null : ctx.getContentResolver().insert(uri, values);
		if(scoped && newUri != null)
		{
			try {
				copy(s.path, ctx.getContentResolver().openOutputStream(newUri));
			} catch (IOException e) {
				e.printStackTrace();
				ctx.getContentResolver().delete(newUri, null, null);
				return;
			}
		}

		// A null insert result is followed by a lookup of a row with the same path, and the uri is
		// built from that row's id. Without such a row the sound is left as it is.
		if(newUri == null)
		{
			Cursor cursor = ctx.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA, BaseColumns._ID },
					"_data = ?",
					new String[] { storepath.getAbsolutePath() }, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				String rowId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
				newUri = Uri.withAppendedPath(uri, rowId);
			}
			if(cursor != null)
				cursor.close();
			if(newUri == null)
				return;
		}

		// From API 23 on, writing system settings needs the user's grant. The settings screen is
		// opened instead, and the sound is not set in this call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(ctx))
		{
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);

			intent.setData(Uri.parse("package:" + "de.melmemex.flatnote"));
			ctx.startActivity(intent);
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(ctx, type, newUri);
	}

	/**
	 * Copies the file at path to out in 1 KB chunks, writing only as many bytes as each read
	 * returned, and closes out.
	 */
	private static void copy(String path, OutputStream out) throws IOException
	{
		byte[] readData = new byte[1024];
		FileInputStream fis = new FileInputStream(path);
		int count = fis.read(readData);
		while(count != -1)
		{
			out.write(readData, 0, count);
			count = fis.read(readData);
		}
		out.close();
	}
}
