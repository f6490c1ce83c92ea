package com.zentaria.model.operations;

/** Marker for the state that the operations of one solver-sequence run share. */
public interface ISolverPropCollector {
}
