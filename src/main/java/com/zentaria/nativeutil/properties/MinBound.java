/*
 * A DoubleRange check made from one lower bound, min.
 */
package com.zentaria.nativeutil.properties;

public class MinBound extends DoubleRange {
    public MinBound(double min) {
        super(min);
    }
}
