/*
 * Tests, under Robolectric, how the visualizer in the player panel responds to the record-audio
 * permission and to the licence flag. Each test opens a settings screen through open(), which
 * waits for the playback service binding. It then checks the visualizer's visibility and
 * background, and the explanation dialog that explanation() returns. setUp turns on both the
 * visualizer setting and the transparent-background setting, and tearDown clears the licence
 * again. The second test walks through grant, deny and cancel in turn, each on a newly opened
 * screen, so each step relies on the VisualizerVisible value the step before it left behind.
 */
package de.melmemex.flatnote.activity;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.view.VisualizerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The visualizer of the player panel, which every screen carries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerVisualizerTest {
    private Application app;
    /**
     * Shared app settings; the tests read VisualizerVisible back from here to see what a denial or
     * a cancel wrote.
     */
    private Settings2 settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = ((MyApplication) app).getSettings();
        // Both flags start on, so whether the visualizer shows depends only on the licence and on
        // the permission.
        settings.setBoolean("VisualizerVisible", true);
        settings.setBoolean("VisualizerTransparent", true);
        TestFiles.playbackService();
    }

    @After
    public void tearDown() throws Exception {
        // The licence is set through a static call, so it is cleared here before the next test
        // starts.
        Licence.setLicensed(false);
    }

    private SettingsActivity open() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Polls until the screen reports the playback service as bound, so the checks that follow
        // do not run ahead of the binding.
        TestFiles.await(() -> activity.isServiceBound());
        return activity;
    }

    private static AlertDialog explanation() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A missing or already dismissed dialog gives null, which lets callers assert with
        // assertNull that no explanation appeared; a showing dialog must carry the record-audio
        // explanation or the test fails here.
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.runtimePermsRecordAudioExplained), message.getText().toString());
        return dialog;
    }

    @Test
    public void withRecordAudioGrantedThePlayerShowsTheVisualizerOnlyWithPlus() throws Exception {
        // Granted before either screen opens, so neither screen should show the explanation.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsActivity free = open();
        // Without the licence the visualizer stays GONE, even though the setting and the
        // permission would allow it.
        assertEquals(View.GONE, free.findViewById(R.id.visualizerView).getVisibility());
        assertNull(explanation());

        // The licence is read when a screen is built, so a fresh screen is opened to see the
        // change.
        Licence.setLicensed(true);
        SettingsActivity plus = open();
        assertEquals(View.VISIBLE, plus.findViewById(R.id.visualizerView).getVisibility());
        assertTrue(((VisualizerView) plus.findViewById(R.id.visualizerView)).isTransparentBackground());
        assertNull(explanation());
    }

    @Test
    public void withoutRecordAudioTheExplanationAsksAndTheAnswerStartsOrTurnsOffTheVisualizer() throws Exception {
        // No permission is granted here, so the licensed screen shows the explanation as soon as
        // it opens.
        Licence.setLicensed(true);
        SettingsActivity activity = open();
        explanation().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run so that the permission request has been made before it
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        VisualizerView visualizer = activity.findViewById(R.id.visualizerView);
        // Before any answer the background is not transparent yet.
        assertFalse(visualizer.isTransparentBackground());
        // Feeds the grant back with the request's own code and permissions, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        assertTrue(visualizer.isTransparentBackground());

        SettingsActivity again = open();
        explanation().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(again).getLastRequestedPermission();
        // A denial shows a toast, hides the visualizer and writes VisualizerVisible as false.
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.runtimePermsVisualizerDenied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, again.findViewById(R.id.visualizerView).getVisibility());
        assertFalse(settings.getBoolean("VisualizerVisible"));

        // With VisualizerVisible now false, a fresh screen asks nothing.
        open();
        assertNull(explanation());
        // Turning the setting back on brings the explanation back; its negative button turns the
        // setting off again and requests no permission.
        settings.setBoolean("VisualizerVisible", true);
        SettingsActivity cancelled = open();
        explanation().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean("VisualizerVisible"));
        assertNull(shadowOf(cancelled).getLastRequestedPermission());
    }
}
