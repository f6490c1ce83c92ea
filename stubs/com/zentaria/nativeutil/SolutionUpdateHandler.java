// Stand-in for the numerical engine's solve-time callback interface: told after each stored
// solution of the solver it belongs to.
package com.zentaria.nativeutil;

public interface SolutionUpdateHandler {

    /** The path (sequence/feature/...) of the solver the handler listens to. */
    String getSolverTag();

    void updateProbesAndPlots(SolverProgress progress);
}
