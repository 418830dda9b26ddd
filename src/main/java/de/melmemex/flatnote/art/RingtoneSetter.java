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

		// Create the new file and copy the data
		if(!storepath.exists())
		{
			// An existing copy with the same file name is reused, not overwritten. Data is copied
			// in 1 KB chunks, writing only as many bytes as each read returned.
			try {
				byte[] readData = new byte[1024];
				FileInputStream fis = new FileInputStream(s.path);
				FileOutputStream fos = new FileOutputStream(storepath);
				int i = fis.read(readData);
				while(i != -1)
				{
					fos.write(readData, 0, i);
					i = fis.read(readData);
				}
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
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

			MimeTypeMap mimemap = MimeTypeMap.getSingleton();
			mime = mimemap.getMimeTypeFromExtension(extension);
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, storepath.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, s.title);
		values.put(MediaStore.MediaColumns.SIZE, storepath.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		values.put(MediaStore.Audio.Media.ARTIST, s.artist);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(storepath.getAbsolutePath());
		Uri newUri = ctx.getContentResolver().insert(uri, values);

		// A null insert result is followed by a lookup of a row with the same path, and the uri is
		// built from that row's id.
		if(newUri == null)
		{
			Cursor cursor = ctx.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA, BaseColumns._ID },
					"_data = ?",
					new String[] { storepath.getAbsolutePath() }, null, null);
			if(cursor != null)
			{
				cursor.moveToFirst();
				String rowId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
				newUri = Uri.withAppendedPath(uri, rowId);
			}
			if(cursor != null)
				cursor.close();
		}

		// From API 23 on, writing system settings needs the user's grant. The settings screen is
		// opened instead, and the sound is not set in this call.
		if(Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(ctx))
		{
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);

			intent.setData(Uri.parse("package:" + "de.melmemex.flatnote"));
			ctx.startActivity(intent);
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(ctx, type, newUri);
	}
}
