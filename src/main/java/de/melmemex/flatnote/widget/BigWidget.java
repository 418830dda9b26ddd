/*
 * Builds the large home-screen widget from the widget_big layout. Tapping anywhere on the widget
 * opens LibraryActivity, and the play/pause, next and previous buttons start MediaPlaybackService
 * with a boolean flag extra. The song text, cover and play state are not set here; the service is
 * asked to supply them, and WidgetUpdater holds the code that fills them in.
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

public class BigWidget extends AppWidgetProvider {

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
		
		// Each widget id gets identical views, and the service start at the end of the loop also
		// runs once per id, so three big widgets send three update requests.
		for (int appWidgetId : appWidgetIds) {
			
			Intent intent = new Intent(context, LibraryActivity.class);
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_big);
			rv.setOnClickPendingIntent(R.id.rootLayout, pi);
			
			Intent play = new Intent(context, MediaPlaybackService.class);
			play.putExtra("ExtraWidgetPlayPause", true);
			// Request codes 0, 1 and 2 keep the three service PendingIntents distinct: the intents
			// differ only in extras, which Intent.filterEquals ignores, so with a shared code
			// every button would get the first PendingIntent and its play/pause extra.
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
			
			appWidgetManager.updateAppWidget(appWidgetId, rv);
			// This is skipped when the service itself called onUpdate, so a refresh it triggers
			// does not start it again.
			if(!(context instanceof MediaPlaybackService)){
				Intent updateWidget = new Intent(context, MediaPlaybackService.class);
				updateWidget.putExtra("ExtraUpdateWidget", true);
				context.startService(updateWidget);				
			}
		}
	}

}
