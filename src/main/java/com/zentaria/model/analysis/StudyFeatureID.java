package com.zentaria.model.analysis;

/** Operation ids of study steps that only drive other steps (sweeps, batch and cluster runs). */
public enum StudyFeatureID {
    Batch, ClusterComputing, Parametric;

    /** The operation id of the study step. */
    public String id() {
        // The id is the constant's name, so renaming a constant changes the id.
        return name();
    }
}
