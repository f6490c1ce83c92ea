package com.zentaria.nativeutil.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Check for a value of a physical dimension (given by its SI unit, e.g. "s"): a number, list or
 * expression whose units in square brackets all have that dimension. A value without a unit is in
 * base units. Without a converter only the brackets are checked.
 */
public class UnitCheck extends PropCheck {
    private final String dimension;
    private final IUnitConverter converter;
    protected final PropFeature feature;

    public UnitCheck(String dimension, IUnitConverter converter, PropFeature feature) {
        this.dimension = dimension;
        this.converter = converter;
        this.feature = feature;
    }

    @Override
    public boolean isValid(String value) {
        if (value == null || value.trim().isEmpty())
            return false;
        // Checks the bracket pairs left to right, so "2[s] + 3[min]" tests "s" and then "min"
        // against the dimension.
        int from = 0;
        while (true) {
            int open = value.indexOf('[', from);
            int close = value.indexOf(']', from);
            // With no brackets at all the value is valid and in base units. A stray ']' after the
            // last pair fails, e.g. "5 s]".
            if (open < 0)
                return close < 0;
            // close is also -1 when a '[' has no ']', so that case fails here too.
            if (close < open)
                return false;
            String unit = value.substring(open + 1, close).trim();
            if (unit.isEmpty() || unit.indexOf('[') >= 0 || !hasDimension(unit))
                return false;
            from = close + 1;
        }
    }

    private boolean hasDimension(String unit) {
        if (this.converter == null)
            return true;
        try {
            // Both the unit and the reference unit go through the converter. If either fails to
            // parse, the value is invalid.
            return this.converter.dimension(unit).equals(this.converter.dimension(this.dimension));
        } catch (FlException e) {
            return false;
        }
    }

    @Override
    public String[] describeValid() {
        return new String[] {"A value with the unit dimension of [" + this.dimension + "]"};
    }
}
