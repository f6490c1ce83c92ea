/*
 * Names a DoubleRange check built from a minimum alone.
 */
package com.zentaria.nativeutil.properties;

public class ExpressionLowerBound extends DoubleRange {
    public ExpressionLowerBound(double min) {
        super(min);
    }
}
