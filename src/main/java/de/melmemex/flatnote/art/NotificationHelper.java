package de.melmemex.flatnote.art;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.service.MediaPlaybackService;

/**
 * Builds the playback notification and its media button actions.
 */
public class NotificationHelper {
    private static final String CHANNEL = "playback";

    /**
     * A builder showing the session's current metadata, opening the app when tapped.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, MediaSessionCompat session) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        MediaMetadataCompat metadata = session.getController().getMetadata();
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .setSubText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        }
        return builder;
    }

    /**
     * A media button press of the key, delivered to the playback service.
     */
    public static PendingIntent createActionIntent(Context context, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(context, MediaPlaybackService.class);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getService(context, keyCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
