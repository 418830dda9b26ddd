/*
 * Builds the compact widget from the widget_simple layout, following the same pattern as
 * BigWidget. Tapping the widget opens LibraryActivity, and the three transport buttons start
 * MediaPlaybackService with ExtraWidgetPlayPause, ExtraWidgetNext or ExtraWidgetPrev set. The
 * track details are not drawn here; an ExtraUpdateWidget start asks the service to push them.
 */
package de.melmemex.flatnote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.service.MediaPlaybackService;

public class SimpleWidget extends AppWidgetProvider {

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// The loop gives every widget id the same views, and it also starts the service once per
		// id.
		for (int appWidgetId : appWidgetIds) {
			
			Intent intent = new Intent(context, LibraryActivity.class);
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_simple);
			rv.setOnClickPendingIntent(R.id.rootLayout, pi);
			
			Intent play = new Intent(context, MediaPlaybackService.class);
			play.putExtra("ExtraWidgetPlayPause", true);
			// These PendingIntents target the same service component and differ only in their
			// extras. The separate request codes (0 for play/pause, 1 for next, 2 for previous)
			// stop the system from merging them into one.
			PendingIntent playPausePendingIntent = PendingIntent.getService(
					context, 0, play, 0);
			rv.setOnClickPendingIntent(R.id.playPauseButton, playPausePendingIntent);
			
			Intent next = new Intent(context, MediaPlaybackService.class);
			next.putExtra("ExtraWidgetNext", true);
			PendingIntent nextPendingIntent = PendingIntent.getService(
					context, 1, next, 0);
			rv.setOnClickPendingIntent(R.id.nextButton, nextPendingIntent);
			
			Intent prev = new Intent(context, MediaPlaybackService.class);
			prev.putExtra("ExtraWidgetPrev", true);
			PendingIntent prevPendingIntent = PendingIntent.getService(
					context, 2, prev, 0);
			rv.setOnClickPendingIntent(R.id.prevButton, prevPendingIntent);
			
			// The service context check keeps a refresh started from inside MediaPlaybackService
			// from starting that service again. Any other caller, such as the widget host,
			// triggers the ExtraUpdateWidget request.
			appWidgetManager.updateAppWidget(appWidgetId, rv);
			if(!(context instanceof MediaPlaybackService)){
				Intent updateWidget = new Intent(context, MediaPlaybackService.class);
				updateWidget.putExtra("ExtraUpdateWidget", true);
				context.startService(updateWidget);				
			}
		}
	}

}
