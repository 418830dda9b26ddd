/*
 * Drives MediaPlaybackService directly: transport, shuffle and repeat, gapless hand-over, saving
 * and restoring state, the sleep timer, audio focus and noisy output, the notification and media
 * buttons, and the external music broadcasts. setUp writes three one-second WAV files and
 * registers each with ShadowMediaPlayer as 60 s long, so idling the main looper plays a whole song
 * in simulated time. playing() formats state and title; the assertions pair 1 with playing, 2 with
 * paused and 0 with stopped. Two helpers reach private fields by reflection to read lock-screen
 * metadata and to deliver media-button intents into the session.
 */
package de.melmemex.flatnote.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.db.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Settings2 settings = ((MyApplication) context).getSettings();
    private final ArrayList<Song> songs = new ArrayList<>();
    private MediaPlaybackService service;
    /**
     * -1 until a listener writes a position.
     */
    private int progress = -1;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 3; i++) {
            Song s = new Song();
            s.id = i + 1;
            s.title = "T" + i;
            s.path = TestFiles.wav(tmp.getRoot(), "s" + i + ".wav", 1, null, null, null, null).getPath();
            s.duration = 60000;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
            songs.add(s);
        }
        service = TestFiles.playbackService();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String titles(List<Song> list) {
        StringBuilder b = new StringBuilder();
        for (Song s : list) b.append(s.title).append(' ');
        return b.toString().trim();
    }

    private String playing() {
        return service.getPlaybackState() + " " + service.getCurrentSong().title;
    }

    @Test
    public void transportPlaysPausesSkipsSeeksAndReportsProgress() {
        service.addListener(new Listener() {
            @Override
            public void onPositionChanged(int position, int duration) {
                progress = position;
            }
        });
        service.setPlaylist(songs, 0);
        idle(1000);
        assertEquals("1 T0", playing());
        // After 1 s of playback the reported position is past 900 ms.
        assertTrue(progress > 900);
        service.pause();
        assertEquals("2 T0", playing());
        service.play();
        assertEquals("1 T0", playing());
        service.playNext(true);
        idle(100);
        assertEquals("1 T1", playing());
        // With BackResets on and 3 s into T1, the first playPrevious restarts T1 (position back
        // under 1 s), and the second, made right after, goes to T0.
        settings.setBoolean("BackResets", true);
        idle(3000);
        service.playPrevious();
        idle(100);
        assertEquals("1 T1", playing());
        assertTrue(progress < 1000);
        service.playPrevious();
        idle(100);
        assertEquals("1 T0", playing());
        service.playAt(2);
        idle(100);
        assertEquals("1 T2", playing());
        service.stop();
        assertEquals("0 T2", playing());
        // A seek made while stopped is kept and applied when play starts.
        service.seekTo(5000);
        service.play();
        idle(500);
        assertTrue(progress >= 5000);
    }

    @Test
    public void shuffleKeepsTheSongFirstAndRepeatDecidesTheEndOfTheList() {
        // Gapless off keeps a second player out of the end-of-song steps.
        settings.setBoolean("GaplessPlayback", false);
        service.setPlaylist(songs, 1);
        service.setShuffle(true);
        // Turning shuffle on twice must not shuffle again: the current song stays first at index 0
        // and the size stays 3.
        service.setShuffle(true);
        assertEquals("T1", service.getPlaylist().get(0).title);
        assertEquals(0, service.getPlaylistIndex());
        assertEquals(3, service.getPlaylist().size());
        service.setShuffle(false);
        // Turning shuffle off restores the original order and puts the index back on T1 at 1.
        assertEquals(songs, service.getPlaylist());
        assertEquals(1, service.getPlaylistIndex());

        idle(100);
        service.playAt(2);
        // With repeat mode 0, the end of the list at T2 stops playback and moves back to T0.
        idle(61000);
        assertEquals("0 T0", playing());
        // Repeat mode 1 wraps from T2 to T0 and keeps playing.
        service.setRepeatMode(1);
        service.playAt(2);
        service.play();
        idle(61000);
        assertEquals("1 T0", playing());
        service.setRepeatMode(2);
        // Repeat mode 2 holds T0 through its end, yet playNext still moves on to T1.
        idle(60000);
        assertEquals("1 T0", playing());
        service.playNext(true);
        idle(100);
        assertEquals("1 T1", playing());
        // Repeat one holds the last track too, and Next from it wraps.
        service.playAt(2);
        idle(60000);
        assertEquals("1 T2", playing());
        service.playNext(true);
        idle(100);
        assertEquals("1 T0", playing());
    }

    @Test
    public void gaplessPreparesTheNextSongAheadAndHandsItOver() {
        ArrayList<MediaPlayer> made = new ArrayList<>();
        // Records each player made after this point; the service's own player predates it, so made
        // lists only the extra gapless players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        settings.setBoolean("GaplessPlayback", false);
        service.setPlaylist(songs, 0);
        idle(100);
        assertTrue(made.isEmpty());
        settings.setBoolean("GaplessPlayback", true);
        service.setPlaylist(songs, 0);
        idle(100);
        // Gapless on adds one player, already PREPARED with T1.
        assertEquals(1, made.size());
        ShadowMediaPlayer next = shadowOf(made.get(0));
        assertEquals(DataSource.toDataSource(songs.get(1).path), next.getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARED, next.getState());
        // When T0 ends, T1 plays on that player and the next extra player loads T2.
        idle(60000);
        assertEquals("1 T1", playing());
        assertEquals(ShadowMediaPlayer.State.PREPARED, next.getState());
        assertEquals(DataSource.toDataSource(songs.get(2).path), shadowOf(made.get(1)).getDataSource());
        // the chained players keep the one audio session that the effects are bound to
        assertEquals(made.get(0).getAudioSessionId(), made.get(1).getAudioSessionId());
    }

    @Test
    public void stateIsSavedOnStopAndRestoredOnCreate() {
        service.setPlaylist(songs, 1);
        service.setRepeatMode(2);
        service.setShuffle(true);
        idle(5000);
        // Stopping saves the state; a new service below restores it.
        service.stop();
        service = TestFiles.playbackService();
        assertEquals(titles(songs), titles(service.getSongList()));
        assertEquals("0 T1", playing());
        // Shuffle puts the current song first, so the restored index is 0.
        assertEquals(0, service.getPlaylistIndex());
        assertTrue(service.isShuffle());
        assertEquals(2, service.getRepeatMode());
        // About 5 s were played; the check allows 100 ms less.
        assertTrue(service.getPendingSeek() >= 4900);
        service.play();
        idle(100);
        assertEquals("1 T1", playing());
        assertTrue(service.getCurrentPosition() >= 4900);
    }

    @Test
    public void sleepTimerStopsZeroCancelsAndCanWaitForTheTrackEnd() {
        service.setPlaylist(songs, 0);
        idle(100);
        // The toast shows the two arguments 0 and 1; passing 0, 0 cancels, so T0 still plays 30 s
        // later.
        service.startSleepTimer(0, 1);
        assertEquals(context.getString(R.string.sleepTimerStarted, 0, 1), ShadowToast.getTextOfLatestToast());
        service.startSleepTimer(0, 0);
        assertEquals(context.getString(R.string.sleepTimerCancel), ShadowToast.getTextOfLatestToast());
        idle(30000);
        assertEquals("1 T0", playing());
        // Started 30 s into T0: 30 s on, T0 has ended and T1 plays, and 30 s later playback has
        // stopped, 60 s after the start.
        service.startSleepTimer(0, 1);
        idle(30000);
        assertEquals("1 T1", playing());
        idle(30000);
        assertEquals("0 T1", playing());

        // With SleepTimerFinishPlaying on and T0 now 240 s long, the timer runs out at about 60 s
        // but playback goes on until T0 ends at 240 s.
        settings.setBoolean("SleepTimerFinishPlaying", true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs.get(0).path), new ShadowMediaPlayer.MediaInfo(240000, 10));
        service.setPlaylist(songs, 0);
        idle(100);
        service.startSleepTimer(0, 1);
        idle(61000);
        assertEquals("1 T0", playing());
        idle(180000);
        assertEquals(0, service.getPlaybackState());
    }

    @Test
    public void focusLossAndNoisyOutputPause() {
        ArrayList<MediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        // Made again after the create listener, so made.get(0) is this service's player.
        service = TestFiles.playbackService();
        service.setPlaylist(songs, 0);
        idle(100);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.27 and 800 ms later it is back at 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.27f, shadowOf(made.get(0)).getLeftVolume(), 0.001);
        idle(800);
        assertEquals(1f, shadowOf(made.get(0)).getLeftVolume(), 0.001);
        // A transient loss pauses and the next gain resumes; after a permanent loss a gain leaves
        // it paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("2 T0", playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("1 T0", playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("2 T0", playing());
        service.play();
        // Noisy output, such as unplugged headphones, pauses playback.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        assertEquals("2 T0", playing());
    }

    /** What the session holds for the lock screen (Robolectric's controllers do not read it back). */
    private MediaMetadataCompat lockScreenMetadata() throws Exception {
        // The field names belong to the service and to the support library; a rename in either
        // makes getDeclaredField throw NoSuchFieldException.
        Field session = MediaPlaybackService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object api = impl.get(session.get(service));
        // mMetadata is declared on the superclass of the session implementation, hence
        // getSuperclass.
        Field metadata = api.getClass().getSuperclass().getDeclaredField("mMetadata");
        metadata.setAccessible(true);
        return (MediaMetadataCompat) metadata.get(api);
    }

    /** Robolectric has no media session service: hands the key to the session as the system does. */
    private void systemDelivers(Intent mediaButton) throws Exception {
        Field session = MediaPlaybackService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        Object framework = ((MediaSessionCompat) session.get(service)).getMediaSession();
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object cb = stub.get(framework);
        // Calls the framework session's callback stub with the package name, two zero ints and the
        // intent, which is the path the system uses for a media button.
        cb.getClass().getMethod("onMediaButtonFromController", String.class, int.class, int.class, Intent.class)
                .invoke(cb, context.getPackageName(), 0, 0, mediaButton);
        idle(10);
    }

    @Test
    public void notificationAndMediaButtonsDriveTheService() throws Exception {
        service.setPlaylist(songs, 0);
        idle(100);
        TestFiles.await(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Three actions; the middle one, index 1, is the pause button while playing.
        assertEquals(3, n.actions.length);
        MediaMetadataCompat lockScreen = lockScreenMetadata();
        assertEquals("T0", lockScreen.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(60000, lockScreen.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertTrue(lockScreen.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null);
        Intent pause = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, pause.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, ((KeyEvent) pause.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());

        new MediaButtonReceiver().onReceive(context, pause);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips other started services until the one carrying the media-button intent.
        while (!Intent.ACTION_MEDIA_BUTTON.equals(started.getAction()))
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent goes to onStartCommand as after MediaButtonReceiver and then into the
        // session, which acts on the key.
        service.onStartCommand(started, 0, 1);
        systemDelivers(started);
        assertEquals("2 T0", playing());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until notification 434's middle action shows the play icon, then reads its current
        // actions.
        TestFiles.await(() -> shadowOf(manager).getNotification(434).actions[1].getIcon().getResId() == R.drawable.notifplay);
        n = shadowOf(manager).getNotification(434);

        // Action 2 while paused moves to T1 in state 0; action 1 then starts it.
        systemDelivers(shadowOf(n.actions[2].actionIntent).getSavedIntent());
        assertEquals("0 T1", playing());
        systemDelivers(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        idle(100);
        assertEquals("1 T1", playing());
        int[] heard = {-1};
        service.addListener(new Listener() {
            @Override
            public void onPlaybackChanged(int state, Song song, int trackIndex) {
                heard[0] = state;
            }
        });
        // The stop broadcast stops playback and listeners hear state 0.
        context.sendBroadcast(MediaPlaybackService.stopIntent);
        idle(10);
        assertEquals(0, service.getPlaybackState());
        assertEquals(0, heard[0]);
    }

    @Test
    public void scrobbleBroadcastsFollowNotifyExternal() {
        // Gapless off, so T0's end produces the complete and change broadcasts checked below.
        settings.setBoolean("GaplessPlayback", false);
        service.setPlaylist(songs, 0);
        // 60.1 s plays T0 through to its end and starts T1.
        idle(60100);
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            sent.add(i.getAction() + " " + i.getStringExtra("track") + " " + i.getBooleanExtra("playing", false));
        assertTrue(sent.contains("com.android.music.metachanged T0 true"));
        assertTrue(sent.contains("com.android.music.playbackcomplete T0 false"));
        assertTrue(sent.contains("com.android.music.metachanged T1 true"));
        // With NotifyExternal off, no com.android.music broadcast is sent at all.
        settings.setBoolean("NotifyExternal", false);
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        service.pause();
        service.playNext(true);
        idle(100);
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            assertTrue(!i.getAction().startsWith("com.android.music"));
    }

    /** A listener that ignores what a test does not look at. */
    static class Listener implements MediaPlaybackService.PlaybackListener {
        public void onPlaybackChanged(int state, Song song, int trackIndex) { }
        public void onPositionChanged(int position, int duration) { }
        public void onPlaylistChanged(ArrayList<Song> playlist, int playlistIndex) { }
        public void onShuffleChanged(boolean shuffle) { }
        public void onRepeatModeChanged(int state) { }
        public void onSongChanged(Song song) { }
    }
}
