package com.zentaria.nativeutil.properties;

/**
 * Bounds for a real value, each bound inclusive or not. A value that is not a plain number (an
 * expression, a number with a unit) cannot be compared here and is left to the solver.
 */
public class DoubleRange extends PropCheck {
    private final double min;
    private final boolean minInclusive;
    private final double max;
    private final boolean maxInclusive;

    public DoubleRange(double min) {
        // No upper bound.
        this(min, true, Double.POSITIVE_INFINITY, true);
    }

    public DoubleRange(double min, double max) {
        this(min, true, max, true);
    }

    public DoubleRange(double min, boolean minInclusive, double max, boolean maxInclusive) {
        this.min = min;
        this.minInclusive = minInclusive;
        this.max = max;
        this.maxInclusive = maxInclusive;
    }

    public boolean isInRange(double v) {
        // NaN is outside every range.
        if (Double.isNaN(v))
            return false;
        boolean lowOk = this.minInclusive ? v >= this.min : v > this.min;
        boolean highOk = this.maxInclusive ? v <= this.max : v < this.max;
        return lowOk && highOk;
    }

    @Override
    public boolean isValid(String value) {
        // A blank value is always invalid.
        if (value == null || value.trim().isEmpty())
            return false;
        Double d = Property.parseNumber(value);
        // Text that is not a plain number is accepted here.
        return d == null || isInRange(d.doubleValue());
    }

    @Override
    public String[] describeValid() {
        String low = (this.minInclusive ? "[" : "(") + Property.formatDouble(this.min);
        // An infinite upper bound is shown as "inf".
        String high = (Double.isInfinite(this.max) ? "inf" : Property.formatDouble(this.max)) + (this.maxInclusive ? "]" : ")");
        return new String[] {"A real number in " + low + ", " + high};
    }
}
