package com.zentaria.nativeutil.properties;

/** A fixed list of allowed integers with one label each. */
public class IntChoiceOptions extends ChoiceOptions {
    public IntChoiceOptions(int[] values, String[] labels) {
        super(Property.toStrings(values), labels);
    }

    @Override
    public boolean isValid(String value) {
        Double d = Property.parseNumber(value);
        // Only whole numbers pass, so "2.5" and expressions are rejected.
        if (d == null || d.doubleValue() != Math.rint(d.doubleValue()))
            return false;
        // A value of "3.0" becomes "3" here and so matches the allowed value 3.
        return super.isValid(Long.toString(d.longValue()));
    }
}
