package com.zentaria.model.internal;

/** Whether a sequence's solution is being computed or complete. */
public enum SOLVER_MODE {
    DONE,
    /**
     * Set while the sequence's solution is being computed.
     */
    RUNNING
}
