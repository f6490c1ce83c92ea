// Stand-in for the numerical engine's progress report passed to solve-time callbacks.
package com.zentaria.nativeutil;

public class SolverProgress {

    private final int solutionNumber;
    private final String plotTarget;

    /** solutionNumber is 1-based; plotTarget is the solver path the plots belong to. */
    public SolverProgress(int solutionNumber, String plotTarget) {
        this.solutionNumber = solutionNumber;
        this.plotTarget = plotTarget;
    }

    public int getSolutionNumber() {
        return solutionNumber;
    }

    public String getPlotTarget() {
        return plotTarget;
    }
}
