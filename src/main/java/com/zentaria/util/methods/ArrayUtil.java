package com.zentaria.util.methods;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Small helpers between arrays and collections.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static <T> boolean contains(final T[] values, final T value) {
        for (final T v : values) {
            // Objects.equals lets a null value match null entries.
            if (Objects.equals(v, value)) {
                return true;
            }
        }
        return false;
    }

    /** Adds every entry of values to target; true when target changed. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static boolean addAll(final Collection target, final Object[] values) {
        // Raw types let any array go into any collection, so a wrong element type is not caught at
        // compile time.
        return Collections.addAll(target, values);
    }
}
