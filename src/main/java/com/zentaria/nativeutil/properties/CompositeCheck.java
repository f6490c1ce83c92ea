package com.zentaria.nativeutil.properties;

/** All joined checks must accept a value. */
public class CompositeCheck extends CompoundCheck {
    public CompositeCheck() {
        // false selects all-of mode.
        super(false);
    }
}
