/*
 * Keeps an integer setting as text, int defaults included, and types it when writing by what that
 * text parses to.
 */
package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;

/** An integer value. */
public class IntegerProp extends Property {

    public IntegerProp(String name, String description, int defaultValue) {
        this(name, description, defaultValue, null);
    }

    public IntegerProp(String name, String description, int defaultValue, PropCheck check) {
        super(name, description, Integer.toString(defaultValue), check);
    }

    /**
     * The default text is stored as given, with no check, so expressions fit.
     */
    public IntegerProp(String name, String description, String defaultValue) {
        super(name, description, defaultValue, null);
    }

    /** A whole number is written as an int, anything else as its text. */
    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        Double d = parseNumber(str(v));
        // The bound stops intValue from clamping; "1e10" and "2.5" stay text, while "4.0" becomes
        // 4.
        if (d != null && d.doubleValue() == Math.rint(d.doubleValue()) && Math.abs(d.doubleValue()) <= Integer.MAX_VALUE)
            target.set(key, d.intValue());
        else
            target.set(key, str(v));
    }
}
