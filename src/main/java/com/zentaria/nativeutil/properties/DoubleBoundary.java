/*
 * A DoubleRange accepting plain numbers of at least min, unbounded above.
 */
package com.zentaria.nativeutil.properties;

public class DoubleBoundary extends DoubleRange {
    public DoubleBoundary(double min) {
        super(min);
    }
}
