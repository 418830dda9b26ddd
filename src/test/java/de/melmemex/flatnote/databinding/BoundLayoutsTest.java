package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.melmemex.flatnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BoundLayoutsTest {

    /** Inflates every layout whose root carries a binding tag and binds it through the mapper. */
    private int bindAll(String prefix) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        int bound = 0;
        for (Field f : R.layout.class.getFields()) {
            View root = inflater.inflate(f.getInt(null), new FrameLayout(activity), false);
            if (!(root.getTag() instanceof String) || !((String) root.getTag()).startsWith("layout"))
                continue;
            assertTrue(f.getName(), ((String) root.getTag()).startsWith(prefix));
            ViewDataBinding binding = DataBindingUtil.bind(root);
            assertNotNull(f.getName(), binding);
            bound++;
        }
        return bound;
    }

    @Test
    public void everyBoundLayoutBindsInPortrait() throws Exception {
        assertEquals(27, bindAll("layout/"));
    }

    @Test
    @Config(qualifiers = "land")
    public void everyBoundLayoutBindsInLandscape() throws Exception {
        assertEquals(27, bindAll("layout"));
    }
}
