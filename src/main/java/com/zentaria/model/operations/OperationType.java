package com.zentaria.model.operations;

/** The kinds of operation providers the model asks for feature operations. */
public enum OperationType {
    /**
     * Passed to IOperationProvider to select the operations it serves.
     */
    SOLUTION,
    STUDY
}
