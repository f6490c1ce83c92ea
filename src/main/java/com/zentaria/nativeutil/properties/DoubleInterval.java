/*
 * A DoubleRange with both bounds inclusive by default, or with each bound's inclusiveness chosen
 * by the caller.
 */
package com.zentaria.nativeutil.properties;

public class DoubleInterval extends DoubleRange {
    public DoubleInterval(double min, double max) {
        super(min, max);
    }

    public DoubleInterval(double min, boolean minInclusive, double max, boolean maxInclusive) {
        super(min, minInclusive, max, maxInclusive);
    }
}
