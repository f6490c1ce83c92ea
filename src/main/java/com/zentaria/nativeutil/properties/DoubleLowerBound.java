/*
 * A DoubleRange accepting plain numbers of at least min, unbounded above.
 */
package com.zentaria.nativeutil.properties;

public class DoubleLowerBound extends DoubleRange {
    public DoubleLowerBound(double min) {
        super(min);
    }
}
