package com.zentaria.util.methods;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Number to text.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /** The value rounded to the given number of significant digits, without exponent or trailing zeros. */
    public static String format(final double value, final int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        // new BigDecimal takes the exact binary value, so 0.125 with 2 digits rounds half up to
        // "0.13". Math.max turns a digit count of 0 or less into 1.
        final BigDecimal d = new BigDecimal(value).round(new MathContext(Math.max(1, digits), RoundingMode.HALF_UP));
        final String s = d.stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }
}
