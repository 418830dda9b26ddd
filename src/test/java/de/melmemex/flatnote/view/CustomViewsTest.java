/*
 * Checks two custom views in a bare activity: an AlbumArtSlider that fills its frame lays out
 * square, and a RippleFrame keeps a child added to it as its own direct child.
 */
package de.melmemex.flatnote.view;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void aFullWidthSliderIsSquare() {
        AlbumArtSlider slider = new AlbumArtSlider(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(slider, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Runs the pending layout pass, so width and height are measured before being compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(slider.getWidth(), slider.getHeight());
    }

    @Test
    public void aChildAddedToAFrameWithoutContentContainerStaysInTheFrame() {
        RippleFrame frame = new RippleFrame(activity);
        View child = new View(activity);
        frame.addView(child);
        assertSame(frame, child.getParent());
    }
}
