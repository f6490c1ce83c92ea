// Stand-in for the cluster runtime's node status: here the program always runs as one process,
// which is process 0, the main process and the root node.
package com.zentaria.util.cluster;

public final class ClusterStatus {

    private static final int PROCESS_COUNT = 1;
    private static final int PROCESS_RANK = 0;

    private ClusterStatus() {
    }

    /** Number of processes taking part in the computation. */
    public static int getProcessCount() {
        return PROCESS_COUNT;
    }

    /** This process's number, 0 to getProcessCount() - 1. */
    public static int getRank() {
        return PROCESS_RANK;
    }

    /** The root node is the process with number 0. */
    public static boolean isRootNode() {
        return getRank() == 0;
    }
}
