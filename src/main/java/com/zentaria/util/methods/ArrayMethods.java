package com.zentaria.util.methods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Set operations on arrays.
 */
public final class ArrayMethods {

    private ArrayMethods() {
    }

    /** The entries of a that also occur in b, without repeats, in the order of a. */
    public static String[] intersect(final String[] a, final String[] b) {
        // Making b a set keeps each lookup constant time.
        final Set<String> other = new LinkedHashSet<>(Arrays.asList(b));
        final List<String> result = new ArrayList<>();
        // Repeats in a are dropped, keeping the first position. A null counts as shared when both
        // arrays contain one.
        for (final String s : new LinkedHashSet<>(Arrays.asList(a))) {
            if (other.contains(s)) {
                result.add(s);
            }
        }
        return result.toArray(new String[0]);
    }
}
