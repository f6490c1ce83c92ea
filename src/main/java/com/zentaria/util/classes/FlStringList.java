package com.zentaria.util.classes;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ordered list of strings that gives its content back as a String[].
 */
public class FlStringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public FlStringList() {
    }

    public FlStringList(final String[] values) {
        // The list holds its own copy, so later changes to the array do not reach it.
        super(Arrays.asList(values));
    }

    /** Appends all values. */
    public void add(final String[] values) {
        addAll(Arrays.asList(values));
    }

    /** Appends all values. */
    public void addAll(final String[] values) {
        addAll(Arrays.asList(values));
    }

    /** Appends all values. */
    public void appendAll(final String[] values) {
        addAll(Arrays.asList(values));
    }

    public void append(final String value) {
        add(value);
    }

    /** Number of entries (same as size()). */
    public int length() {
        return size();
    }

    /** Cuts the list to newSize entries or pads it with nulls. */
    public void setSize(final int newSize) {
        // A negative newSize empties the list.
        while (size() > newSize) {
            remove(size() - 1);
        }
        while (size() < newSize) {
            // The cast picks add(String), because a bare null would be ambiguous with
            // add(String[]).
            add((String) null);
        }
    }

    /** Same as toArray(). */
    public String[] toStringArray() {
        return toArray();
    }

    @Override
    public String[] toArray() {
        // This is a covariant override, so callers get String[] instead of Object[].
        return toArray(new String[0]);
    }
}
