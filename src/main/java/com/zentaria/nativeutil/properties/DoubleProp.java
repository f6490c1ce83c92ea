package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;

/** A real value; the value may be a number or an expression (with a unit). */
public class DoubleProp extends Property {

    public DoubleProp(String name, String description, double defaultValue) {
        this(name, description, defaultValue, null);
    }

    public DoubleProp(String name, String description, double defaultValue, PropCheck check) {
        // The default is stored as formatted text, like any value set as a string.
        super(name, description, formatDouble(defaultValue), check);
    }

    public DoubleProp(String name, String description, String defaultValue) {
        this(name, description, defaultValue, null);
    }

    public DoubleProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    /** A number is written as a double, an expression as its text. */
    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        // A null result means the text is not a plain number, for example "2[mm]" or "a*2". It is
        // then written as text.
        Double d = parseNumber(str(v));
        if (d != null)
            target.set(key, d.doubleValue());
        else
            target.set(key, str(v));
    }
}
