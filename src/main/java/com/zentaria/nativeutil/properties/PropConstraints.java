package com.zentaria.nativeutil.properties;

/** All joined checks must accept a value. */
public class PropConstraints extends CompoundCheck {
    public PropConstraints() {
        // false makes CompoundCheck require every check (all-of); PropertyHandle passes true for
        // any-of.
        super(false);
    }
}
