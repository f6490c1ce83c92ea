package com.zentaria.util.methods;

/**
 * Search in String arrays.
 */
public final class StringArrays {

    private StringArrays() {
    }

    /** Index of the first entry equal to value, or -1. */
    public static int indexOf(final String[] values, final String value) {
        // Same search as StringSplitter.indexOf, so a null array also gives -1.
        return StringSplitter.indexOf(values, value);
    }
}
