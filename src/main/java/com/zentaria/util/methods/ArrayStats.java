package com.zentaria.util.methods;

/**
 * Statistics of numeric arrays.
 */
public final class ArrayStats {

    private ArrayStats() {
    }

    /** The largest entry; Integer.MIN_VALUE for an empty array. */
    public static int maxValue(final int[] values) {
        // Arrays holding only Integer.MIN_VALUE give the same result, so it cannot signal
        // emptiness.
        int max = Integer.MIN_VALUE;
        for (final int v : values) {
            max = Math.max(max, v);
        }
        return max;
    }
}
