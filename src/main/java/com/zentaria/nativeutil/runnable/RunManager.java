package com.zentaria.nativeutil.runnable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one run manager of the process: hands posted reports to the registered collectors and
 * holds the cancel and stop requests of the host. Cancel aborts a computation; stop ends it
 * early and keeps what was computed.
 */
public final class RunManager {

    private static final RunManager INSTANCE = new RunManager();

    /**
     * Copy-on-write, so post can iterate while other threads register or unregister. Each post
     * sees the list as it was when the post began.
     */
    private final List<RunMessageCollector> collectors = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a request set on the host thread is seen at the computing thread's next
     * poll.
     */
    private volatile boolean canceled;
    private volatile boolean stopped;

    private RunManager() {
    }

    public static RunManager getInstance() {
        return INSTANCE;
    }

    public void register(final RunMessageCollector collector) {
        // A collector that is already registered is not added again.
        if (!this.collectors.contains(collector)) {
            this.collectors.add(collector);
        }
    }

    public void unregister(final RunMessageCollector collector) {
        this.collectors.remove(collector);
    }

    /** Hands the report to every registered collector, in registration order. */
    public void post(final FlRunInfo info) {
        for (final RunMessageCollector c : this.collectors) {
            c.receive(info);
        }
    }

    /** Host: asks the running computation to abort. */
    public void cancel() {
        this.canceled = true;
    }

    /** Host: asks the running computation to stop early and keep its results. */
    public void stop() {
        this.stopped = true;
    }

    /** Host: clears both requests before a new run. */
    public void reset() {
        this.canceled = false;
        this.stopped = false;
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public boolean isStopped() {
        return this.stopped;
    }
}
