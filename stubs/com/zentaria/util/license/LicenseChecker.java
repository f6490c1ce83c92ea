// Stand-in for the licence server: no licence can be had here, so every check refuses.
package com.zentaria.util.license;

public final class LicenseChecker {

    private LicenseChecker() {
    }

    /** Always false: there is no licence server. */
    public static boolean hasLicense(final LicenseType type) {
        return false;
    }
}
