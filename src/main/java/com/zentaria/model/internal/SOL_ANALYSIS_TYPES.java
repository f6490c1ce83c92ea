package com.zentaria.model.internal;

/** The kind of the solutions a solution holds, derived from the solution itself. */
public enum SOL_ANALYSIS_TYPES {
    NONE(0),
    STATIONARY(1),
    PARAMETRIC(2),
    TIME(3),
    EIGENVALUE(4);

    /**
     * These codes are stored in lists of excluded types, so they must stay fixed even if the
     * constants are reordered.
     */
    private final int value;

    SOL_ANALYSIS_TYPES(final int value) {
        this.value = value;
    }

    /** The number code of the type (as held in lists of excluded analysis types). */
    public int getValue() {
        return value;
    }
}
