package com.zentaria.systemutils;

import com.zentaria.util.cluster.ClusterStatus;

import java.io.File;
import java.io.IOException;

/**
 * Facts about the running process and its folders.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /** The settings folder: system property cs.settingsdir, else ".zentaria" in the user's home. */
    public static String getSettingsDirName() {
        // The property wins over the home folder whenever it is set.
        final String dir = System.getProperty("cs.settingsdir");
        return dir != null ? dir : System.getProperty("user.home") + File.separator + ".zentaria";
    }

    /** True when this process is one of several cluster processes. */
    public static boolean isCluster() {
        // A count of one or less means a single process.
        return ClusterStatus.getProcessCount() > 1;
    }

    /** A new empty file in the temporary folder, removed when the program ends. */
    public static File createTempFile(final String prefix, final String suffix) throws IOException {
        final File f = File.createTempFile(prefix, suffix);
        // Deletion happens only at normal JVM exit, and createTempFile throws for a prefix shorter
        // than three characters.
        f.deleteOnExit();
        return f;
    }
}
