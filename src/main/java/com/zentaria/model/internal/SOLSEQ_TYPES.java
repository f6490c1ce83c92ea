package com.zentaria.model.internal;

/** The kind of a solution sequence: a sequence that is run, or a store of a copied solution. */
public enum SOLSEQ_TYPES {
    SEQUENCE,
    /**
     * Holds a copied solution instead of one that is run.
     */
    STORE,
    PARAMSTORE
}
