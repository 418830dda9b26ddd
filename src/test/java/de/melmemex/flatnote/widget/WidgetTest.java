/*
 * Drives both home screen widget providers against a real playback service. Widgets are created
 * through Robolectric's widget manager, and the service gets a three-song playlist. The test waits
 * for the widget views to show the current song, then presses play/pause, next and previous.
 * ProviderUpdates supplies the provider-wide updateAppWidget, so updates sent by component reach
 * each widget's view. click stands in for the system by handing the started service intent to
 * onStartCommand itself.
 */
package de.melmemex.flatnote.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest {
    /** Robolectric's widget manager lacks the update by provider, which the system applies to each widget. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds gives only the ids created for this provider, so a SimpleWidget
            // update never lands in a BigWidget view.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set inside the test; click needs it, so click may only be used after that.
     */
    private MediaPlaybackService service;

    private void idle(long ms) {
        // Moves the main looper's clock ahead by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Clicks the widget's button and hands what it started to the service, as the system does. */
    private void click(View widget, int id) {
        widget.findViewById(id).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // Skips started services until one carries the extra for the clicked button. The ternary
        // maps the play/pause button, the next button, and any other id to the previous extra.
        while (started != null && !started.hasExtra(id == R.id.playPauseButton ? "ExtraWidgetPlayPause"
                : id == R.id.nextButton ? "ExtraWidgetNext" : "ExtraWidgetPrev"))
            started = shadowOf(app).getNextStartedService();
        // Delivered with flags 0 and start id 1.
        service.onStartCommand(started, 0, 1);
        idle(100);
    }

    @Test
    public void widgetsShowTheSongAndSendPlayPauseNextAndPrevious() throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Song s = new Song();
            // Ids 1 to 3 with titles T0 to T2. Each track gets 60000 ms of duration and a 10 ms
            // preparation delay in the player shadow.
            s.id = i + 1;
            s.title = "T" + i;
            s.artist = "Ar" + i;
            s.album = "Al" + i;
            s.path = TestFiles.wav(tmp.getRoot(), "s" + i + ".wav", 1, null, null, null, null).getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
            songs.add(s);
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View simple = widgets.getViewFor(widgets.createWidget(SimpleWidget.class, R.layout.widget_simple));
        View big = widgets.getViewFor(widgets.createWidget(BigWidget.class, R.layout.widget_big));
        // Creating the widgets starts a service asking for a widget update; this is the first
        // started service.
        Intent update = shadowOf(app).getNextStartedService();
        assertTrue(update.getBooleanExtra("ExtraUpdateWidget", false));

        service = TestFiles.playbackService();
        // Index 0 makes T0 current, which both widgets are expected to show.
        service.setPlaylist(songs, 0);
        idle(100);
        TestFiles.await(() -> text(simple, R.id.textView_songName).equals("T0"));
        assertEquals("Ar0", text(simple, R.id.textView_artist_name));
        TestFiles.await(() -> text(big, R.id.textView_albumName).equals("Al0"));

        // Two play/pause presses from different widgets toggle the playback state away and back.
        click(simple, R.id.playPauseButton);
        assertEquals(2, service.getPlaybackState());
        click(big, R.id.playPauseButton);
        assertEquals(1, service.getPlaybackState());
        // Next moves to T1, and the big widget follows; previous then returns to T0.
        click(simple, R.id.nextButton);
        assertEquals("T1", service.getCurrentSong().title);
        TestFiles.await(() -> text(big, R.id.textView_songName).equals("T1"));
        click(big, R.id.prevButton);
        assertEquals("T0", service.getCurrentSong().title);
    }
}
