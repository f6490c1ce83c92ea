package com.zentaria.nativeutil.properties;

/** All joined checks must accept a value. */
public class CheckList extends CompoundCheck {
    public CheckList() {
        // false selects all-of mode.
        super(false);
    }
}
