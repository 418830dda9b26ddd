package de.melmemex.flatnote;

import com.google.android.vending.licensing.LicenseChecker;

import java.lang.reflect.Field;

/**
 * Test-only switch of the licence stand-in's private answer, to try the plus features.
 */
public class Licence {
    public static void setLicensed(boolean licensed) throws Exception {
        Field f = LicenseChecker.class.getDeclaredField("response");
        f.setAccessible(true);
        f.setInt(null, licensed ? LicenseChecker.LICENSED : LicenseChecker.NOT_LICENSED);
    }
}
