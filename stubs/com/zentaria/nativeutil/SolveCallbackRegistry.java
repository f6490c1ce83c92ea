// Stand-in for the numerical engine's registry of solve-time callbacks: the engine tells the
// handlers of a solver (and of its sub-solvers) about each solution it stores.
package com.zentaria.nativeutil;

import java.util.ArrayList;
import java.util.List;

public class SolveCallbackRegistry {

    private static final SolveCallbackRegistry INSTANCE = new SolveCallbackRegistry();

    private final List<SolutionUpdateHandler> handlers = new ArrayList<>();

    public static SolveCallbackRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void addCallback(SolutionUpdateHandler handler) {
        handlers.add(handler);
    }

    /**
     * Called by the engine after storing solution number solutionNumber (1-based) of the solver
     * solverTag: every handler of that solver or of a solver below it is told.
     */
    public void solutionStored(String solverTag, int solutionNumber) {
        List<SolutionUpdateHandler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (SolutionUpdateHandler h : snapshot) {
            String tag = h.getSolverTag();
            if (tag.equals(solverTag) || tag.startsWith(solverTag + "/")) {
                h.updateProbesAndPlots(new SolverProgress(solutionNumber, tag));
            }
        }
    }

    /** Drops all handlers (at the end of a solver run). */
    synchronized void clear() {
        handlers.clear();
    }
}
