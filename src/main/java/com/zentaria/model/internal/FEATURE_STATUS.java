package com.zentaria.model.internal;

/** The build status of a feature: EDITED until run, then BUILT, WARNING or ERROR. */
public enum FEATURE_STATUS {
    /**
     * FunctionList.updateBeforeSolve and GeomFeature.importData set BUILT directly.
     */
    EDITED,
    BUILT,
    WARNING,
    ERROR
}
