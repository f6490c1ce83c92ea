package com.zentaria.util.classes;

/**
 * File types offered by a browse button.
 */
public final class FlFileTypes {

    /**
     * Holds only the Type enum and is never instantiated.
     */
    private FlFileTypes() {
    }

    /** X: any file. */
    public enum Type {
        X
    }
}
