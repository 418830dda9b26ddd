/*
 * Robolectric tests of the queue screen. setUp builds 40 in-memory songs T0 to T39 of album B and
 * registers each path with the shadow media player; song 0 lies in folder A and the rest in folder
 * B. One test fills the queue, scrolls to its end and runs the adapter's clear animation. The
 * other lays out the album art slider at jumping positions while art is loading, then requires
 * every art view on screen to be invisible.
 */
package de.melmemex.flatnote.adapter;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.QueueActivity;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The queue screen: its list and the album art slider of its player panel. */
@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaPlaybackService service;
    private final ArrayList<Song> songs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = TestFiles.playbackService();
        for (int i = 0; i < 40; i++) {
            Song s = new Song();
            s.title = "T" + i;
            s.album = "B";
            // Only song 0 sits in folder A, the one folder that gets a cover, so no other song has
            // local art.
            s.path = new File(tmp.getRoot(), (i == 0 ? "A" : "B") + "/s" + i + ".wav").getPath();
            // A 60000 ms duration and a 10 ms preparation delay for each path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
            songs.add(s);
        }
    }

    /**
     * Advances the main looper's clock and runs every task that falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void clearingAScrolledQueueWithItsAnimationEmptiesIt() {
        // Filled before the screen opens, so the screen starts with a 40-entry queue.
        service.getPlaylistManager().addSongs(songs);
        QueueActivity activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        idle(100);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(39);
        idle(100);
        ((QueueAdapter) list.getAdapter()).animateOut();
        idle(3000);
        assertEquals(0, service.getPlaylistManager().getQueue().size());
    }

    /** Lays the list out at once, so its rows are bound before any loaded art is delivered. */
    private static void layoutAt(RecyclerView list, int position) {
        // Measuring at the list's current size with EXACTLY and then laying out runs the layout
        // pass at once instead of on a later frame.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void aSliderPageRecycledWhileItsArtLoadsShowsNoOtherSongsArt() throws Exception {
        new File(tmp.getRoot(), "A").mkdirs();
        new File(tmp.getRoot(), "B").mkdirs();
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(tmp.getRoot(), "A/cover.png")));
        ((MyApplication) RuntimeEnvironment.getApplication()).getSettings().setBoolean("DownloadMissing", false);
        // Starts at T0, the song whose folder holds the cover, so its art load begins when the
        // screen opens.
        service.setPlaylist(songs, 0);
        QueueActivity activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        idle(500);
        RecyclerView slider = activity.findViewById(R.id.albumArtSlider);
        // Pages scrolled away are rebound at once, as after a long fling.
        slider.setItemViewCacheSize(0);
        // Jumping 20, 0, 20, 30 binds song 0's page and then reuses its view for other songs while
        // that load may still be running.
        layoutAt(slider, 20);
        layoutAt(slider, 0);
        layoutAt(slider, 20);
        layoutAt(slider, 30);
        // Real sleeps let background loads finish, and each 50 ms of looper time delivers their
        // posted results.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            idle(50);
        }
        // At position 30 no visible song has art, so any art view that is visible would be showing
        // song 0's late result.
        for (int i = 0; i < slider.getChildCount(); i++)
            assertEquals(View.INVISIBLE, slider.getChildAt(i).findViewById(R.id.AlbumArtView).getVisibility());
    }
}
