package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the app store's licence check. No store can be reached here, so it always
 * answers that this installation is not licensed.
 */
public class LicenseChecker {
    /** Reason codes handed to the callback. */
    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;

    private static int response = NOT_LICENSED;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        if (response == LICENSED)
            callback.allow(response);
        else
            callback.dontAllow(response);
    }
}
