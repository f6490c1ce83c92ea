package com.zentaria.model.operations;

import com.zentaria.model.internal.PropFeatureList;

/** Supplies the operations of one kind of feature list. */
public interface IOperationProvider {

    /** The operation names a new top-level feature of the given list may have (null if none). */
    String[] getAllowedSequenceOperations(OperationType opType, PropFeatureList parent);

    /** A new operation instance for the name, or null if this provider does not serve the type. */
    IOperation create(OperationType opType, String opName);
}
