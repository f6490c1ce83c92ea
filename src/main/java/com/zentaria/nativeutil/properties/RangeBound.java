/*
 * A DoubleRange under another name; min and max pass through unchanged.
 */
package com.zentaria.nativeutil.properties;

public class RangeBound extends DoubleRange {
    public RangeBound(double min, double max) {
        super(min, max);
    }
}
