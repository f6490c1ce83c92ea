/*
 * Offers begin, end and isStopped as plain forwards to ComputeControl's reportStep, endStep and
 * isInterrupted, so every begin needs a matching end to keep step nesting levels right.
 */
package com.zentaria.nativeutil.runnable;

/**
 * The begin/end naming of ComputeControl.
 */
public class ComputeMonitor extends ComputeControl {

    protected ComputeMonitor() {
    }

    public static void begin(final String task, final double start, final double fraction, final String[] msgs, final String current) {
        reportStep(task, start, fraction, msgs, current);
    }

    public static void end() {
        endStep();
    }

    public static boolean isStopped() {
        return isInterrupted();
    }
}
