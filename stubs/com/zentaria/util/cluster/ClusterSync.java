// Stand-in for the cluster runtime's process synchronisation: with one process, a cluster lock
// is a plain in-process ReentrantLock.
package com.zentaria.util.cluster;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantLock;

public final class ClusterSync {

    private static final ReentrantLock DEFAULT_LOCK = new ReentrantLock();
    private static final ThreadLocal<Deque<ReentrantLock>> HELD = ThreadLocal.withInitial(ArrayDeque::new);

    private ClusterSync() {
    }

    /** The lock shared by all processes for file access. */
    public static ReentrantLock defaultLock() {
        return DEFAULT_LOCK;
    }

    /** Takes lock; unlock() releases the lock taken last by this thread. */
    public static void lock(final ReentrantLock lock) {
        lock.lock();
        HELD.get().push(lock);
    }

    public static void unlock() {
        final Deque<ReentrantLock> held = HELD.get();
        if (held.isEmpty()) {
            throw new IllegalStateException("No cluster lock held");
        }
        held.pop().unlock();
    }

    /** The main process is the root node. */
    public static boolean isMainProcess() {
        return ClusterStatus.isRootNode();
    }
}
