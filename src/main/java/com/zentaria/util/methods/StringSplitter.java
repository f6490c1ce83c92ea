package com.zentaria.util.methods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Helpers for String arrays: search, compare, join, split and copy-with-change. All methods
 * return new arrays and leave their arguments unchanged.
 */
public final class StringSplitter {

    private StringSplitter() {
    }

    /**
     * A null array gives false, because indexOf tolerates null. A null value matches a null entry.
     */
    public static boolean contains(final String[] values, final String value) {
        return indexOf(values, value) >= 0;
    }

    /** True when every entry of wanted is in values. */
    public static boolean containsAll(final String[] values, final String[] wanted) {
        // An empty wanted array gives true even when values is null.
        for (final String w : wanted) {
            if (!contains(values, w)) {
                return false;
            }
        }
        return true;
    }

    /** True when any row of values contains value. */
    public static boolean containsNested(final String[][] values, final String value) {
        for (final String[] row : values) {
            // Null rows are skipped rather than searched.
            if (row != null && contains(row, value)) {
                return true;
            }
        }
        return false;
    }

    /** Index of the first entry equal to value, or -1. */
    public static int indexOf(final String[] values, final String value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                // Objects.equals lets a null value find the first null entry without throwing.
                if (Objects.equals(values[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Indices of all entries equal to value, in ascending order. */
    public static int[] indicesOf(final String[] values, final String value) {
        final List<Integer> found = new ArrayList<>();
        // Unlike indexOf, a null array throws here.
        for (int i = 0; i < values.length; i++) {
            if (Objects.equals(values[i], value)) {
                found.add(i);
            }
        }
        final int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = found.get(i);
        }
        return result;
    }

    public static boolean equalStrings(final String a, final String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalArrays(final String[] a, final String[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equalNestedArrays(final String[][] a, final String[][] b) {
        return Arrays.deepEquals(a, b);
    }

    public static String[] concat(final String[] a, final String[] b) {
        // copyOf pads the tail with nulls, which arraycopy then overwrites with b.
        final String[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Inserts value before position index (index == length appends). */
    public static String[] insert(final String[] values, final String value, final int index) {
        // Arrays.asList is a fixed-size view, so it is copied before add. An index outside
        // 0..length throws IndexOutOfBoundsException.
        final List<String> list = new ArrayList<>(Arrays.asList(values));
        list.add(index, value);
        return list.toArray(new String[0]);
    }

    /** Replaces the entry at index; index == length appends. */
    public static String[] replaceAt(final String[] values, final String value, final int index) {
        // Going through insert lets index == length grow the array by one. A larger index fails on
        // the clone.
        if (index == values.length) {
            return insert(values, value, index);
        }
        final String[] result = values.clone();
        result[index] = value;
        return result;
    }

    public static String[] removeAt(final String[] values, final int index) {
        final List<String> list = new ArrayList<>(Arrays.asList(values));
        // remove(int) removes by position, not by value.
        list.remove(index);
        return list.toArray(new String[0]);
    }

    /** The entries of values that are not in toRemove. */
    public static String[] removeAll(final String[] values, final String[] toRemove) {
        final List<String> list = new ArrayList<>();
        for (final String v : values) {
            // A null toRemove keeps every entry, because contains then returns false.
            if (!contains(toRemove, v)) {
                list.add(v);
            }
        }
        return list.toArray(new String[0]);
    }

    /** The first length entries. */
    public static String[] truncate(final String[] values, final int length) {
        // The length is clamped on both sides: with {"a","b"}, 5 gives both entries and -1 gives
        // an empty array.
        return Arrays.copyOf(values, Math.max(0, Math.min(length, values.length)));
    }

    /** The entries without repeats, in first-seen order. */
    public static String[] unique(final String[] values) {
        // LinkedHashSet keeps the first occurrence of each entry in order: {"a","b","a"} gives
        // {"a","b"}. At most one null stays.
        return new LinkedHashSet<>(Arrays.asList(values)).toArray(new String[0]);
    }

    public static String join(final String[] values, final String separator) {
        // String.join writes a null entry as "null".
        return String.join(separator, values);
    }

    /** Splits at the character with code separator; empty pieces are dropped. */
    public static String[] split(final String text, final int separator) {
        final List<String> list = new ArrayList<>();
        int start = 0;
        // i runs up to length so the last piece is flushed without a trailing separator. "a,,b,"
        // split at ',' gives {"a","b"}.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                if (i > start) {
                    list.add(text.substring(start, i));
                }
                // Two separators in a row leave i == start on the next one, so no empty piece is
                // added.
                start = i + 1;
            }
        }
        return list.toArray(new String[0]);
    }

    /** Each entry with prefix in front. */
    public static String[] prefixAll(final String prefix, final String[] values) {
        final String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // A null entry gives the prefix followed by "null".
            result[i] = prefix + values[i];
        }
        return result;
    }

    /**
     * A dotted name with surrounding blanks, repeated dots and leading or trailing dots removed:
     * " comp1..u. " gives "comp1.u".
     */
    public static String normalize(final String name) {
        final List<String> parts = new ArrayList<>();
        // String.split keeps leading and inner empty pieces, hence the filter. Blanks inside a
        // piece, as in "a .b", stay.
        for (final String p : name.trim().split("\\.")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return String.join(".", parts);
    }

    /** The variable prefix of a scope: the normalized scope followed by one dot, or "" for none. */
    public static String toVarPrefix(final String scope) {
        final String s = normalize(scope);
        // "" and " . " give "", and "comp1" gives "comp1.".
        return s.isEmpty() ? "" : s + ".";
    }
}
