/*
 * Exercises the now-playing panel inside QueueActivity against a real MediaPlaybackService holding
 * three one-second WAV songs, each registered with ShadowMediaPlayer as 60 s long. open() builds
 * the activity and runs the main looper so the fragment tagged PlayerFragment exists; tap, swipe,
 * tapArt and touch feed clicks and synthetic MotionEvents, each followed by idle so posted work
 * finishes before the assertions. playing() reads the service as state and title, where the
 * assertions pair 1 with playing and 2 with paused. The tests cover the full and the Simple panel,
 * the seek bar, art swipe, lyrics, the long-press popup, where the menu button leads, and text
 * placement on a 360 by 640 dp screen.
 */
package de.melmemex.flatnote.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.activity.QueueActivity;
import de.melmemex.flatnote.activity.SongListActivity;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaPlaybackService;
import de.melmemex.flatnote.view.RippleFrame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player panel as the queue screen hosts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<Song> songs = new ArrayList<>();
    private MediaPlaybackService service;
    private QueueActivity activity;

    @Before
    public void setUp() throws Exception {
        // Song i gets id i+1, album id 10+i and artist id 20+i, so the current song T1 later
        // yields AlbumID 11.
        for (int i = 0; i < 3; i++) {
            Song s = new Song();
            s.id = i + 1;
            s.albumId = 10 + i;
            s.artistId = 20 + i;
            s.title = "T" + i;
            s.artist = "A";
            s.album = "B";
            s.durationText = "1:00";
            // The file only has to exist; the length the player reports comes from the media info
            // below.
            s.path = TestFiles.wav(tmp.getRoot(), "s" + i + ".wav", 1, null, null, null, null).getPath();
            s.duration = 60000;
            // ShadowMediaPlayer takes its duration (60000 ms) and prepare delay (10 ms) from this
            // entry for the path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
            songs.add(s);
        }
        service = TestFiles.playbackService();
        // Set before any activity exists, so the panel must pick up the current song T0 when it
        // opens.
        service.setPlaylist(songs, 0);
    }

    private BasePlayerFragment open() {
        activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // 500 ms lets the fragment transaction and the first binding of the song run.
        idle(500);
        // The tag holds whichever panel the NowPlayingTheme setting selects; callers cast to
        // PlayerFragment or PlayerSimpleFragment.
        return (BasePlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the button that holds the view (the images sit in ripple frames). */
    private void tap(View v) {
        while (!(v instanceof RippleFrame)) v = (View) v.getParent();
        v.performClick();
        // 300 ms lets the effects the click posts reach the service and the views.
        idle(300);
    }

    private String playing() {
        // Example: 1 T0 while the first song plays.
        return service.getPlaybackState() + " " + service.getCurrentSong().title;
    }

    private void touch(View v, int action, float x, float y, long t0, long t) {
        // t0 is the gesture's down time shared by all its events, t the time of this one; meta
        // state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t, action, x, y, 0));
    }

    /** A quick swipe to the left over the art. */
    private void swipe(View art) {
        long t = SystemClock.uptimeMillis();
        float w = art.getWidth(), h = art.getHeight() / 2f;
        // From 90% of the width, ten moves 5 ms apart each go 7% further left, to 20% at 50 ms,
        // and the finger lifts there at 55 ms: 70% of the width in 55 ms.
        touch(art, MotionEvent.ACTION_DOWN, w * 0.9f, h, t, t);
        for (int i = 1; i <= 10; i++)
            touch(art, MotionEvent.ACTION_MOVE, w * (0.9f - 0.07f * i), h, t, t + 5 * i);
        touch(art, MotionEvent.ACTION_UP, w * 0.2f, h, t, t + 55);
        // 2000 ms lets the slide and the song change finish.
        idle(2000);
    }

    private void tapArt(View art) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the centre 50 ms apart with no move, so it is read as a tap, not a swipe.
        touch(art, MotionEvent.ACTION_DOWN, art.getWidth() / 2f, art.getHeight() / 2f, t, t);
        touch(art, MotionEvent.ACTION_UP, art.getWidth() / 2f, art.getHeight() / 2f, t, t + 50);
        idle(100);
    }

    private Intent nextActivity() {
        // Each call takes the next started intent off the queue, so consecutive calls return
        // successive starts and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void playerPanelControlsSwipeLyricsAndPopup() {
        PlayerFragment player = (PlayerFragment) open();
        assertEquals("T0", player.binding.titleText.getText().toString());
        // Index 0 of three songs is shown as 1 / 3.
        assertEquals("1 / 3", player.binding.trackCounterText.getText().toString());
        tap(player.binding.pauseButton);
        assertEquals("2 T0", playing());
        tap(player.binding.playButton);
        assertEquals("1 T0", playing());
        tap(player.binding.nextButton);
        assertEquals("1 T1", playing());
        assertEquals("T1", player.binding.titleText.getText().toString());
        tap(player.binding.previousButton);
        assertEquals("1 T0", playing());
        // Toggled on and off again, so the play order of later steps is unchanged.
        tap(player.binding.shuffleButton);
        assertEquals(true, service.isShuffle());
        tap(player.binding.shuffleButton);
        // Three taps bring the repeat mode back to 0, so the button cycles through three states;
        // the middle check reads the hosting activity's binding, not the fragment's.
        tap(player.binding.repeatButton);
        assertEquals(1, service.getRepeatMode());
        tap(player.binding.repeatButton);
        assertEquals(View.VISIBLE, activity.getBinding().pauseImage.getVisibility());
        tap(player.binding.repeatButton);
        assertEquals(0, service.getRepeatMode());

        View seek = player.binding.seekBar;
        long t = SystemClock.uptimeMillis();
        // A tap at half the width of a 60 s song must land past 20 s.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, seek.getHeight() / 2f, t, t);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2f, seek.getHeight() / 2f, t, t + 50);
        idle(100);
        assertTrue(service.getCurrentPosition() > 20000);

        View art = player.binding.albumArtSlider;
        swipe(art);
        // The left swipe moves from T0 to T1; with SwipeToSkip off, the same swipe leaves T1
        // playing.
        assertEquals("1 T1", playing());
        ((MyApplication) context).getSettings().setBoolean("SwipeToSkip", false);
        swipe(art);
        assertEquals("1 T1", playing());

        tapArt(art);
        assertEquals(View.VISIBLE, player.binding.scrollView.getVisibility());
        // Without lyrics, the text is the noLyrics string followed by eight newlines.
        assertEquals(context.getString(R.string.noLyrics) + "\n\n\n\n\n\n\n\n", player.binding.lyricsText.getText().toString());

        player.binding.menuButton.performLongClick();
        idle(300);
        assertEquals(View.VISIBLE, player.binding.popupPanel.getVisibility());
        // Hidden here; it shows only after a song is added to the playlist manager below.
        assertEquals(View.GONE, player.binding.playlistButton.getVisibility());
        player.binding.optionButtonLeft.performClick();
        Intent album = nextActivity();
        assertEquals(SongListActivity.class.getName(), album.getComponent().getClassName());
        // T1 is current after the swipe, so the album screen gets T1's album id 11.
        assertEquals(11, album.getLongExtra("AlbumID", -1));
        player.binding.optionButtonRight.performClick();
        assertEquals(ArtistDetailActivity.class.getName(), nextActivity().getComponent().getClassName());
        service.getPlaylistManager().addSong(songs.get(2));
        player.binding.menuButton.performLongClick();
        idle(300);
        assertEquals(View.VISIBLE, player.binding.playlistButton.getVisibility());
        player.binding.playlistButton.performClick();
        assertEquals(QueueActivity.class.getName(), nextActivity().getComponent().getClassName());
        service.setLibraryActivity(PlaylistActivity.class);
        service.setPlaylistName("/playlists/Mix.m3u");
        // With a library activity and playlist name set on the service, the menu button opens that
        // activity with the name as PlayListPath.
        player.binding.menuButton.performClick();
        Intent list = nextActivity();
        assertEquals(PlaylistActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("/playlists/Mix.m3u", list.getStringExtra("PlayListPath"));
        // Started from this very screen, the song is shown in place and no second copy opens.
        service.setLibraryActivity(QueueActivity.class);
        player.binding.menuButton.performClick();
        assertNull(nextActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theSongTextsShowWholeBetweenTheArtAndTheControls() {
        PlayerFragment player = (PlayerFragment) open();
        // Expanded so the whole panel is laid out on screen before its rectangles are measured.
        activity.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(500);
        Rect art = new Rect(), controls = new Rect(), shown = new Rect();
        player.binding.albumArtView.getGlobalVisibleRect(art);
        player.binding.controlPanel.getGlobalVisibleRect(controls);
        for (TextView text : new TextView[]{player.binding.titleText, player.binding.artistText, player.binding.albumText}) {
            // Visible, not clipped (shown height equals full height), and lying between the bottom
            // of the art and the top of the controls.
            assertTrue(text.getGlobalVisibleRect(shown));
            assertEquals(text.getHeight(), shown.height());
            assertTrue(shown.top >= art.bottom && shown.bottom <= controls.top);
        }
    }

    @Test
    public void simplePlayerPanelWithTheSimpleTheme() {
        ((MyApplication) context).getSettings().setString("NowPlayingTheme", "Simple");
        PlayerSimpleFragment player = (PlayerSimpleFragment) open();
        assertEquals("T0", player.binding.songNameText.getText().toString());
        tap(player.binding.pauseButton);
        assertEquals("2 T0", playing());
        tap(player.binding.playButton);
        tap(player.binding.nextButton);
        assertEquals("1 T1", playing());
        assertEquals("T1", player.binding.songNameText.getText().toString());
        tap(player.binding.prevButton);
        assertEquals("1 T0", playing());
        swipe(player.binding.albumArtSlider);
        assertEquals("1 T1", playing());
        tapArt(player.binding.albumArtSlider);
        assertEquals(View.VISIBLE, player.binding.lyricsContainer.getVisibility());
        tap(player.binding.shuffleButton);
        // Shuffle on shows the button at full opacity.
        assertEquals(1f, player.binding.shuffleButton.getAlpha(), 0.01);
        tap(player.binding.repeatButton);
        assertEquals(1, service.getRepeatMode());
        // A long press on the first ripple opens the quick library row, whose left and centre
        // ripples open the album and the artist screens.
        player.binding.firstRipple.performLongClick();
        idle(300);
        assertEquals(View.VISIBLE, player.binding.quickLibContainer.getVisibility());
        player.binding.leftRipple.performClick();
        assertEquals(SongListActivity.class.getName(), nextActivity().getComponent().getClassName());
        player.binding.centerRipple.performClick();
        assertEquals(ArtistDetailActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
