/*
 * Tests that the equalizer screen drives the playback service's audio effects and keeps its
 * choices in settings. setUp gives the service's equalizer a level range, a centre frequency for
 * band 0 and two presets, and zeroes every band. open builds the screen, waits for the service
 * binding and idles 50 ms. drag and pick imitate touches on seek bars and spinners. The single
 * test sets each effect through the UI, checks both settings and service, then opens a new screen
 * to see the choices restored.
 */
package de.melmemex.flatnote.activity;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class EqualizerActivityTest {
    private Settings2 settings;
    private MediaPlaybackService service;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        settings = ((MyApplication) context).getSettings();
        service = TestFiles.playbackService();
        // The host's equalizer has five bands and nothing else: give it a level range, band
        // levels, a band frequency and two presets, as a device has.
        Equalizer eq = service.getEqualizer();
        eq.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        // 60000 millihertz is 60 Hz, which the first band label must read as "60 Hz".
        eq.setParameter(new int[]{Equalizer.PARAM_CENTER_FREQ, 0}, new int[]{60000});
        // With two presets the spinner holds three entries: the two presets and "Custom".
        eq.setParameter(new int[]{Equalizer.PARAM_GET_NUM_OF_PRESETS}, new short[]{2});
        for (short b = 0; b < eq.getNumberOfBands(); b++)
            eq.setBandLevel(b, (short) 0);
    }

    private EqualizerActivity open() throws Exception {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        // The controls read and write the service's effects, so the screen must be bound first.
        TestFiles.await(() -> activity.isServiceBound());
        // This lets 50 ms of Robolectric's clock pass so that delayed posts from the setup run.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Drags the seek bar's thumb to the fraction of its width, as the user would. */
    private static void drag(SeekBar bar, float fraction) {
        // The touch goes down at the bar's middle, moves to the given fraction of its width and
        // lifts there; the last x sets the progress.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Event times 10 ms apart make a down, move and up sequence like a real gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y, 0));
        idle();
    }

    /** Opens the spinner and taps the entry at the position, as the user would. */
    private static void pick(Spinner spinner, int position) throws Exception {
        // The click opens the spinner's dropdown in a window of its own, so its list is the newest
        // window's list.
        spinner.performClick();
        idle();
        ListView list = TestFiles.topListView();
        // An item click with no view and id 0 is enough for the spinner to take that position as
        // the selection.
        list.performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void bandsPresetsBassBoostVirtualizerAndReverbReachTheServiceAndAreKept() throws Exception {
        EqualizerActivity activity = open();
        Equalizer eq = service.getEqualizer();
        LinearLayout bands = activity.findViewById(R.id.eq_bar_layout);
        assertEquals(eq.getNumberOfBands(), bands.getChildCount());
        // Each band is a column: child 0 is the frequency label, and child 1 wraps the seek bar as
        // its own child 1.
        assertEquals("60 Hz", ((TextView) ((ViewGroup) bands.getChildAt(0)).getChildAt(0)).getText().toString());
        Spinner presets = activity.findViewById(R.id.spinner);
        assertEquals(eq.getNumberOfPresets() + 1, presets.getCount());
        assertEquals("Custom", presets.getAdapter().getItem(presets.getCount() - 1));

        ((SwitchCompat) activity.findViewById(R.id.switch1)).performClick();
        assertTrue(settings.getBoolean("EQEnabled"));
        assertTrue(eq.getEnabled());

        // Position 1 is the second preset, which both the setting and the equalizer must report.
        pick(presets, 1);
        assertEquals(1, (int) settings.getInteger("EQ_PRESET"));
        assertEquals(1, eq.getCurrentPreset());

        SeekBar band0 = (SeekBar) ((ViewGroup) ((ViewGroup) bands.getChildAt(0)).getChildAt(1)).getChildAt(1);
        // If the bar spans the 3000-unit range, 0.9 of its width gives about progress 2700, so a
        // level of about +1200, which is above 900.
        drag(band0, 0.9f);
        short[] range = eq.getBandLevelRange();
        assertTrue(eq.getBandLevel((short) 0) > 900);
        assertEquals(band0.getProgress() + range[0], eq.getBandLevel((short) 0));
        // Moving a band switches to "Custom", the last entry, which is index 2 here.
        assertEquals(presets.getCount() - 1, (int) settings.getInteger("EQ_PRESET"));
        assertEquals(eq.getNumberOfBands(), (int) settings.getInteger("EQBands"));
        assertEquals(eq.getBandLevel((short) 0), (int) settings.getInteger("EQBandValue0"));

        ((SwitchCompat) activity.findViewById(R.id.switch_bassBoost)).performClick();
        drag(activity.findViewById(R.id.seekBar_bassBoost), 0.5f);
        int boost = settings.getInteger("BassBoostValue");
        // Half the bar's width lands near the middle of its scale. The label is the value divided
        // by 10 plus "%", so 500 would read "50%".
        assertTrue(boost > 300 && boost < 700);
        assertEquals(boost / 10 + "%", ((TextView) activity.findViewById(R.id.textView_bassBoost)).getText().toString());
        assertEquals(boost, service.getBassBoost().getRoundedStrength());
        assertTrue(service.getBassBoost().getEnabled());

        ((SwitchCompat) activity.findViewById(R.id.switch_Virtualizer)).performClick();
        drag(activity.findViewById(R.id.seekBar_Virtualizer), 0.25f);
        int virtualizer = settings.getInteger("VirtualizerValue");
        assertEquals(virtualizer, service.getVirtualizer().getRoundedStrength());
        assertTrue(settings.getBoolean("Virtualizer"));

        Spinner reverb = activity.findViewById(R.id.spinner_Reverb);
        assertEquals("Large hall", reverb.getAdapter().getItem(5));
        pick(reverb, 5);
        assertEquals(5, (int) settings.getInteger("ReverbValue"));
        assertEquals(5, service.getReverb().getPreset());

        // The second screen has to take every value from what was stored, not from the first
        // screen's views.
        activity.finish();
        EqualizerActivity again = open();
        assertEquals(boost, ((SeekBar) again.findViewById(R.id.seekBar_bassBoost)).getProgress());
        assertEquals(5, ((Spinner) again.findViewById(R.id.spinner_Reverb)).getSelectedItemPosition());
        // "Custom" stays selected after reopening, because a band was moved.
        assertEquals(presets.getCount() - 1, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
        ViewGroup bar0 = (ViewGroup) ((ViewGroup) ((ViewGroup) again.findViewById(R.id.eq_bar_layout)).getChildAt(0)).getChildAt(1);
        assertEquals(band0.getProgress(), ((SeekBar) bar0.getChildAt(1)).getProgress());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch1)).isChecked());
    }
}
