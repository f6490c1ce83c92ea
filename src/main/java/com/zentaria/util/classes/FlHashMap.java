/*
 * An insertion-ordered map with positional access. keyAt and valueAt copy the entry set into a
 * list and pick the entry at index, so each lookup takes time linear in the map size. An index
 * outside 0..size-1 throws IndexOutOfBoundsException.
 */
package com.zentaria.util.classes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that keeps insertion order and gives keys and values by position.
 */
public class FlHashMap extends LinkedHashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public FlHashMap(final int initialCapacity) {
        super(initialCapacity);
    }

    public Object keyAt(final int index) {
        return entryAt(index).getKey();
    }

    public Object valueAt(final int index) {
        return entryAt(index).getValue();
    }

    private Map.Entry<Object, Object> entryAt(final int index) {
        final List<Map.Entry<Object, Object>> entries = new ArrayList<>(entrySet());
        return entries.get(index);
    }
}
