/*
 * Holds a property whose value is a string array. convert turns null into an empty array, splits a
 * String on whitespace and passes other values to toStrings. write sets the toStrings form under
 * the key.
 */
package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;

/** An array of strings. */
public class StringArrayProp extends Property {

    public StringArrayProp(String name, String description, String[] defaultValue) {
        this(name, description, defaultValue, null);
    }

    public StringArrayProp(String name, String description, String[] defaultValue, PropCheck check) {
        super(name, description, defaultValue == null ? new String[0] : defaultValue, check);
    }

    @Override
    protected Object convert(Object v) {
        if (v == null)
            return new String[0];
        if (v instanceof String)
            return getStringArrayOf((String) v);
        return toStrings(v);
    }

    private static String[] getStringArrayOf(String s) {
        String t = s.trim();
        // Trimming first avoids a leading empty entry (" a  b" gives ["a","b"]), and blank text
        // gives an empty array, not [""].
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        target.set(key, toStrings(v));
    }
}
