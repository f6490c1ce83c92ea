package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression; as a single value it is written as text. A multi-valued, evaluated expression
 * (a list) whose entries are all numbers is written as a double array.
 */
public class ExpressionProp extends Property {
    private boolean validate = true;
    private boolean evaluated = true;
    private boolean singleValue = true;

    public ExpressionProp(String name, String description, String defaultValue) {
        this(name, description, defaultValue, null);
    }

    public ExpressionProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    /**
     * The numbers are joined with spaces, e.g. {1, 2.5} becomes "1 2.5".
     */
    public ExpressionProp(String name, String description, double[] defaultValue) {
        this(name, description, String.join(" ", toStrings(defaultValue)), null);
        // Must come after this(...), which leaves singleValue true, so that write emits a double
        // array.
        this.singleValue = false;
    }

    /** With false every value is accepted. */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    /** With false the value is kept and written as entered. */
    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    public void setSingleValue(boolean singleValue) {
        this.singleValue = singleValue;
    }

    @Override
    public boolean isValid() {
        // With validate false the check is never consulted.
        return !this.validate || super.isValid();
    }

    /** The numbers of a list value, or null when an entry is not a plain number. */
    static double[] numbers(String text) {
        List<Double> list = new ArrayList<Double>();
        // Null or blank text gives an empty array, not null, so an empty list is written as an
        // empty double array.
        String t = text == null ? "" : text.trim();
        // Entries are split on spaces and commas, e.g. "1, 2 3" gives {1, 2, 3}; one entry such as
        // "a+1" makes the result null.
        for (String s : t.isEmpty() ? new String[0] : t.split("[\\s,]+")) {
            Double d = parseNumber(s);
            if (d == null)
                return null;
            list.add(d);
        }
        double[] res = new double[list.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = list.get(i).doubleValue();
        return res;
    }

    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        // Only a multi-valued, evaluated expression is tried as numbers; anything else, or a list
        // with a non-number entry, is written as text.
        double[] d = this.singleValue || !this.evaluated ? null : numbers(str(v));
        if (d != null)
            target.set(key, d);
        else
            target.set(key, str(v));
    }
}
