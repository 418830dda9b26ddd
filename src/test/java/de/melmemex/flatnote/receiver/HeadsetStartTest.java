/*
 * Checks when the app starts HeadsetMicroService and when that service starts playback. The boot
 * test sends ACTION_BOOT_COMPLETED and reads started-service intents through the application
 * shadow. The second test prepares a one-song MediaPlaybackService, starts HeadsetMicroService
 * with both start options on, and sends headset plug and Bluetooth connection broadcasts. Settings
 * come from MyApplication's Settings2 and are changed between broadcasts, so the order of setting
 * and sending matters.
 */
package de.melmemex.flatnote.receiver;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.HeadsetMicroService;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadsetStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings2 settings = ((MyApplication) app).getSettings();

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent startedService() {
        Intent i = shadowOf(app).getNextStartedService();
        // Drops started services of other classes from the queue; returns null once none is left.
        while (i != null && !i.getComponent().getClassName().equals(HeadsetMicroService.class.getName()))
            i = shadowOf(app).getNextStartedService();
        return i;
    }

    @Test
    public void bootStartsTheHeadsetServiceOnlyWhenAStartOptionIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        // With neither start option on, boot starts nothing; StartOnBtConnect alone is enough
        // afterwards.
        assertNull(startedService());
        settings.setBoolean("StartOnBtConnect", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        assertTrue(startedService() != null);
    }

    @Test
    public void headsetPlugAndBluetoothConnectStartPlayback() throws Exception {
        Song s = new Song();
        s.title = "T";
        s.path = TestFiles.wav(tmp.getRoot(), "s.wav", 1, null, null, null, null).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(s);
        MediaPlaybackService player = TestFiles.playbackService();
        player.setPlaylist(songs, 0);
        // Stopped, so the state is 0 before any plug broadcast.
        player.stop();

        settings.setBoolean("StartOnHeadSetPlug", true);
        settings.setBoolean("StartOnBtConnect", true);
        ServiceController<HeadsetMicroService> controller = Robolectric.buildService(HeadsetMicroService.class).create().startCommand(0, 1);
        HeadsetMicroService headset = controller.get();
        // Waits until the service has registered for HEADSET_PLUG, or the broadcasts below would
        // reach no receiver.
        TestFiles.await(() -> !shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
        // State 0 is an unplug and leaves playback stopped; state 1, a plug, starts it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(500);
        assertEquals(0, player.getPlaybackState());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(500);
        assertEquals(1, player.getPlaybackState());

        // Paused first, so only the Bluetooth connection can bring the state back to 1.
        player.pause();
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        idle(500);
        assertEquals(1, player.getPlaybackState());

        settings.setBoolean("StartOnHeadSetPlug", false);
        settings.setBoolean("StartOnBtConnect", false);
        // With both options off, the service has stopped itself.
        assertTrue(shadowOf(headset).isStoppedBySelf());
        // The system drops the bindings of a destroyed service: the unbind still pending finds none.
        controller.destroy();
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // Runs the pending unbind against the throwing shadow; the test fails if that exception
        // escapes.
        idle(10000);
    }
}
