package com.zentaria.nativeutil.runnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the log lines and warnings posted to the RunManager while it is registered there.
 */
public class RunMessageCollector {

    private final List<String> messages = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /** Called by the RunManager for every posted report. */
    public synchronized void receive(final FlRunInfo info) {
        for (final String m : info.getMessages()) {
            // A report flagged as both counts only as a warning; one with neither flag is dropped.
            if (info.isWarning()) {
                this.warnings.add(m);
            }
            else if (info.isLog()) {
                this.messages.add(m);
            }
        }
    }

    /** The warnings in posting order; empty when there are none. */
    public synchronized String[] getWarnings() {
        return this.warnings.toArray(new String[0]);
    }

    /** The log lines joined by newlines, or null when none were posted. */
    public synchronized String getMessages() {
        return this.messages.isEmpty() ? null : String.join("\n", this.messages);
    }
}
