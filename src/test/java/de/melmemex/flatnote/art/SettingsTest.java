/*
 * Tests Settings2. Defaults are written to the Settings shared preferences at first start, and
 * listeners get each changed key in call order. A new instance reads the stored values back, and
 * Plus options read as off until Licence reports a licence. The licence flag is reset after each
 * test.
 */
package de.melmemex.flatnote.art;

import android.content.Context;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() throws Exception {
        Licence.setLicensed(false);
    }

    @Test
    public void defaultsAreStoredOnFirstStartAndValuesOutliveTheObject() {
        Settings2 settings = ((MyApplication) context).getSettings();
        // GaplessPlayback is already true in storage before any set, so defaults are written out,
        // not only returned by the getters.
        assertTrue(context.getSharedPreferences("Settings", 0).getBoolean("GaplessPlayback", false));
        assertTrue(settings.getBoolean("FirstLaunch"));
        final List<String> changed = new ArrayList<>();
        // The listener records each changed key name.
        settings.addListener(changed::add);

        settings.setBoolean("GaplessPlayback", false);
        settings.setInteger("RecentlyAddedDays", 3);
        settings.setString("Locale", "de");

        // A fresh object over the same preferences sees the three new values and the untouched
        // default MostPlayedLimit of 100.
        Settings2 again = new Settings2(context);
        assertFalse(again.getBoolean("GaplessPlayback"));
        assertEquals(3, (int) again.getInteger("RecentlyAddedDays"));
        assertEquals("de", again.getString("Locale"));
        assertEquals(100, (int) again.getInteger("MostPlayedLimit"));
        assertEquals(Arrays.asList("GaplessPlayback", "RecentlyAddedDays", "Locale"), changed);
    }

    @Test
    public void plusOptionsReadAsOffUntilTheStoreReportsALicence() throws Exception {
        Settings2 settings = ((MyApplication) context).getSettings();
        // Both values are stored as true yet read false while unlicensed, and MediaUtils agrees by
        // reporting free and not premium.
        settings.setBoolean("ShowDirectories", true);
        settings.setBoolean("DarkSkinEnabled", true);
        assertFalse(settings.getBoolean("ShowDirectories"));
        assertFalse(settings.getBoolean("DarkSkinEnabled"));
        assertFalse(MediaUtils.isPremium(context));
        assertTrue(MediaUtils.isFreeVersion(context));

        // Setting the licence makes the same stored values read true without setting them again.
        Licence.setLicensed(true);
        assertTrue(settings.getBoolean("ShowDirectories"));
        assertTrue(settings.getBoolean("DarkSkinEnabled"));
        assertEquals(1337, MediaUtils.getPlusLevel(context));
    }
}
