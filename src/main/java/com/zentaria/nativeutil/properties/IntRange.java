/*
 * Checks that a value's text is a whole number within inclusive int bounds, and describes that
 * range.
 */
package com.zentaria.nativeutil.properties;

/** Inclusive bounds for an integer value; the value must be a whole number. */
public class IntRange extends PropCheck {
    private final int min;
    private final int max;

    public IntRange(int min) {
        this(min, Integer.MAX_VALUE);
    }

    public IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean isValid(String value) {
        Double d = Property.parseNumber(value);
        // Expressions (parseNumber gives null) and fractions fail; "3.0" passes since rint keeps
        // it, "3.5" fails.
        if (d == null || d.doubleValue() != Math.rint(d.doubleValue()))
            return false;
        return d.doubleValue() >= this.min && d.doubleValue() <= this.max;
    }

    @Override
    public String[] describeValid() {
        // Integer.MAX_VALUE shows as inf, so IntRange(0) describes [0, inf].
        return new String[] {"An integer in [" + this.min + ", " + (this.max == Integer.MAX_VALUE ? "inf" : Integer.toString(this.max)) + "]"};
    }
}
