package com.zentaria.model.operations;

/** An operation of a result or data-set feature. */
public interface IPostBaseOperation extends IOperation {

    /** The space dimension of the data the feature shows. */
    int getSDim();
}
