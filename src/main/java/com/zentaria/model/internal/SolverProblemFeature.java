package com.zentaria.model.internal;

/** An error or warning recorded on a solver feature; it holds the "message". */
public class SolverProblemFeature extends SolverFeature {
}
