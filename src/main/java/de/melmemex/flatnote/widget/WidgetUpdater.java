/*
 * Redraws every instance of one widget kind with a song's title, artist, album, cover and play
 * state. Each method builds a fresh RemoteViews for its layout and applies it through the
 * provider's ComponentName, so all widgets of that provider change in one call instead of one id
 * at a time.
 */
package de.melmemex.flatnote.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.db.Song;

public class WidgetUpdater {
	
	/**
	 * The song must be non-null, because its title, artist and album fields are read directly into
	 * the text views.
	 */
	public static void updateSimpleWidget(Context context, Song song, Bitmap cover, boolean play) {
		ComponentName comp = new ComponentName(context, SimpleWidget.class);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_simple);
		rv.setTextViewText(R.id.textView_songName, song.title);
		rv.setTextViewText(R.id.textView_artist_name, song.artist);
		rv.setTextViewText(R.id.textView_album_name, song.album);
		// A null cover falls back to the noart drawable, which is decoded from resources again on
		// every call.
		if(cover != null)
			rv.setImageViewBitmap(R.id.albumart, cover);
		else
			rv.setImageViewBitmap(R.id.albumart, BitmapFactory.decodeResource(context.getResources(), R.drawable.noart));

		// The button shows the action a tap would take: the pause icon while play is true, and the
		// play icon otherwise.
		if(play)
			rv.setImageViewBitmap(R.id.playPauseButton, BitmapFactory.decodeResource(context.getResources(), R.drawable.notifpause));
		else
			rv.setImageViewBitmap(R.id.playPauseButton, BitmapFactory.decodeResource(context.getResources(), R.drawable.notifplay));
		
        AppWidgetManager.getInstance(context).updateAppWidget(comp,rv);
	}
	
	public static void updateBigWidget(Context context, Song song, Bitmap cover, boolean play) {
		ComponentName comp = new ComponentName(context, BigWidget.class);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_big);
		rv.setTextViewText(R.id.textView_songName, song.title);
		// The big layout names these views textView_artistName and textView_albumName, not the
		// underscore ids used by the simple layout, so the two methods cannot share one set of
		// ids.
		rv.setTextViewText(R.id.textView_artistName, song.artist);
		rv.setTextViewText(R.id.textView_albumName, song.album);
		if(cover != null)
			rv.setImageViewBitmap(R.id.albumart, cover);
		else
			rv.setImageViewBitmap(R.id.albumart, BitmapFactory.decodeResource(context.getResources(), R.drawable.noart));

		if(play)
			rv.setImageViewBitmap(R.id.playPauseButton, BitmapFactory.decodeResource(context.getResources(), R.drawable.notifpause));
		else
			rv.setImageViewBitmap(R.id.playPauseButton, BitmapFactory.decodeResource(context.getResources(), R.drawable.notifplay));
		
        AppWidgetManager.getInstance(context).updateAppWidget(comp,rv);
	}

}
