package com.zentaria.util.methods;

import com.zentaria.systemutils.SystemUtil;

import java.io.File;

/**
 * Where recovery files go.
 */
public final class RecoveryPaths {

    private RecoveryPaths() {
    }

    /** The system property cs.recoverydir, else the "recoveries" folder in the settings folder. */
    public static String getRecoveryDirectory() {
        // A property that is set wins even when it is empty; only an absent one falls back to the
        // settings folder.
        final String dir = System.getProperty("cs.recoverydir");
        return dir != null ? dir : SystemUtil.getSettingsDirName() + File.separator + "recoveries";
    }
}
