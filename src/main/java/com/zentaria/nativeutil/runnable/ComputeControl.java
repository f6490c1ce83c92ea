package com.zentaria.nativeutil.runnable;

import com.zentaria.util.methods.FlLocale;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Progress steps of a long computation, reported through the RunManager, and the host's cancel
 * and stop (interrupt) requests.
 */
public class ComputeControl {

    /**
     * One stack is shared by all threads of the process, so every access holds its lock.
     */
    private static final Deque<String> STEPS = new ArrayDeque<>();

    protected ComputeControl() {
    }

    /**
     * Starts a progress step of task. start is the fraction already done and fraction the part
     * this step covers; msgs are message keys, current the key describing the current state.
     * Each message becomes a log line "task: message" at the step's nesting level.
     */
    public static void reportStep(final String task, final double start, final double fraction, final String[] msgs, final String current) {
        // The level is the stack depth after the push. The outermost step logs at 1 and a step
        // inside it at 2.
        final int level;
        synchronized (STEPS) {
            STEPS.push(task);
            level = STEPS.size();
        }
        final String[] lines = new String[msgs.length];
        final int[] levels = new int[msgs.length];
        for (int i = 0; i < msgs.length; i++) {
            lines[i] = FlLocale.getString(task) + ": " + FlLocale.getString(msgs[i]);
            levels[i] = level;
        }
        // Posted as a log line with progress, never as a warning; current becomes the report's
        // source.
        final FlRunInfo info = new FlRunInfo(true, false, true, current);
        info.setMessages(lines, levels);
        // start is clamped into 0..1, so -0.2 reports 0 and 1.3 reports 1.
        info.setProgress(Math.min(1.0, Math.max(0.0, start)));
        RunManager.getInstance().post(info);
    }

    /** Ends the innermost progress step; does nothing when none is open. */
    public static void endStep() {
        synchronized (STEPS) {
            if (!STEPS.isEmpty()) {
                STEPS.pop();
            }
        }
    }

    public static boolean isCanceled() {
        return RunManager.getInstance().isCanceled();
    }

    /** True when the host asked to stop early. */
    public static boolean isInterrupted() {
        return RunManager.getInstance().isStopped();
    }
}
