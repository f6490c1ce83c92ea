package com.zentaria.util.methods;

import java.util.Collection;
import java.util.Collections;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** Adds every entry of values to target; true when target changed. */
    @SafeVarargs
    public static <T> boolean addAll(final Collection<? super T> target, final T... values) {
        // @SafeVarargs holds because values is only read, never stored or written.
        return Collections.addAll(target, values);
    }
}
