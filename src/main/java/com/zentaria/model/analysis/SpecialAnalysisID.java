package com.zentaria.model.analysis;

/** Operation ids of the study steps that use a modal reduction. */
public enum SpecialAnalysisID {
    Frequencymodal, Transientmodal;

    /** The operation id of the study step. */
    public String id() {
        // The id is the constant's name, so renaming a constant changes the id.
        return name();
    }
}
