package com.zentaria.nativeutil.runnable;

/**
 * One report posted to the RunManager: message lines with their levels, flagged as log lines
 * and/or warnings, optionally carrying progress.
 */
public class FlRunInfo {

    private final boolean log;
    private final boolean warning;
    private boolean progressEnabled;
    private final Object source;
    private String[] messages = new String[0];
    private int[] levels = new int[0];
    /**
     * Stays -1 until setProgress. Values are stored as given, so callers clamp them first.
     */
    private double progress = -1;

    /**
     * @param log      the messages are log lines
     * @param warning  the messages are warnings
     * @param progress the report carries progress
     * @param source   who posts it or what it is about (may be null)
     */
    public FlRunInfo(final boolean log, final boolean warning, final boolean progress, final Object source) {
        this.log = log;
        this.warning = warning;
        this.progressEnabled = progress;
        this.source = source;
    }

    /** Sets the lines and their levels (-1: always shown; higher levels are finer detail). */
    public void setMessages(final String[] messages, final int[] levels) {
        // Levels pair with messages by index, so the lengths must match. Both arrays are copied,
        // so later changes by the caller do not show.
        if (levels.length != messages.length) {
            throw new IllegalArgumentException("One level per message needed");
        }
        this.messages = messages.clone();
        this.levels = levels.clone();
    }

    public void setProgressEnabled(final boolean enabled) {
        this.progressEnabled = enabled;
    }

    /** Sets the fraction done (0..1); enables progress. */
    public void setProgress(final double fraction) {
        this.progress = fraction;
        this.progressEnabled = true;
    }

    public boolean isLog() {
        return this.log;
    }

    public boolean isWarning() {
        return this.warning;
    }

    public String[] getMessages() {
        // Returns a copy on each call, so one collector cannot alter what the next one receives.
        return this.messages.clone();
    }
}
