package com.zentaria.model.analysis;

/** Operation ids of the common study steps. */
public enum ComAnalysisID {
    Stationary, Transient, Eigenfrequency, Eigenvalue;

    /** The operation id of the study step. */
    public String id() {
        // The id is the constant's name, so renaming a constant changes the id.
        return name();
    }
}
