/*
 * Holds a list of references as a String[] of tags. convert accepts a null, a tag array (which it
 * copies) or blank-separated text. write gives the array form to the native builder.
 */
package com.zentaria.model.operations;

import com.zentaria.nativeutil.NativePropBuilder;

/** A list of references to model entities; the value is a String[] of tags. */
public class ReferenceArrayProperty extends ReferenceProperty {

    public ReferenceArrayProperty(String name, String description, ReferenceArrayPropCheck check) {
        super(name, description, check);
    }

    @Override
    protected Object convert(Object v) {
        if (v == null || v instanceof String[])
            return v == null ? null : ((String[]) v).clone();
        String s = v.toString().trim();
        // For example, " a  b " gives {"a","b"} and a blank string gives an empty array.
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        target.set(key, v instanceof String[] ? (String[]) v : (String[]) convert(v));
    }
}
