/*
 * Inflates every layout that has a data binding, once with default resources and once with the
 * land qualifier, and checks which generated binding class each layout gets. bindAll walks the
 * fields of R.layout by reflection, keeps only those the DataBinderMapper knows, and maps each
 * layout name to the simple class name of its binding. Both tests then check the total and three
 * layouts whose binding class differs between the orientations.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import de.melmemex.flatnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class BoundLayoutsTest {

    /** Inflates every layout the mapper knows through DataBindingUtil, as the screens do. */
    private Map<String, String> bindAll() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Set before the loop so every inflation below resolves theme attributes against the app
        // theme.
        activity.setTheme(R.style.AppTheme);
        DataBinderMapper mapper = new DataBinderMapper();
        Map<String, String> bound = new HashMap<>();
        for (Field f : R.layout.class.getFields()) {
            // The mapper is asked by tag, the layout name under layout/ with a _0 suffix, e.g.
            // fragment_player becomes layout/fragment_player_0; an answer of 0 means the layout
            // has no binding, so it is skipped.
            if (mapper.getLayoutId("layout/" + f.getName() + "_0") == 0)
                continue;
            ViewDataBinding binding = DataBindingUtil.inflate(activity.getLayoutInflater(), f.getInt(null),
                    new FrameLayout(activity), false);
            assertNotNull(f.getName(), binding);
            bound.put(f.getName(), binding.getClass().getSimpleName());
        }
        return bound;
    }

    @Test
    public void everyBoundLayoutBindsInPortrait() throws Exception {
        Map<String, String> bound = bindAll();
        // Both orientations must yield the same count, so adding or removing a bound layout
        // changes this number in both tests.
        assertEquals(27, bound.size());
        assertEquals("FragmentPlayerBindingImpl", bound.get("fragment_player"));
        assertEquals("FragmentPlayerSimpleBindingImpl", bound.get("fragment_player_simple"));
        assertEquals("c", bound.get("mi_fragment_simple_slide"));
    }

    @Test
    @Config(qualifiers = "land")
    public void everyBoundLayoutBindsInLandscape() throws Exception {
        Map<String, String> bound = bindAll();
        assertEquals(27, bound.size());
        assertEquals("FragmentPlayerBindingLandImpl", bound.get("fragment_player"));
        assertEquals("FragmentPlayerSimpleBindingLandImpl", bound.get("fragment_player_simple"));
        assertEquals("d", bound.get("mi_fragment_simple_slide"));
    }
}
