package com.google.android.vending.licensing;

/**
 * Stand-in for the app store's licence check: the answer of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);
}
