/*
 * Accepts a string when it is non-null and, if getAllowedValues returns an array, when it equals
 * one entry exactly (case-sensitive). describeValid returns that array, or "Any string" when there
 * is none.
 */
package com.zentaria.nativeutil.properties;

/** Check for string values; by itself it accepts any non-null text. */
public class StringPropCheck extends PropCheck {

    @Override
    public boolean isValid(String value) {
        String[] allowed = getAllowedValues();
        if (value == null)
            return false;
        if (allowed == null)
            return true;
        for (String a : allowed)
            if (a.equals(value))
                return true;
        return false;
    }

    @Override
    public String[] describeValid() {
        String[] allowed = getAllowedValues();
        return allowed == null ? new String[] {"Any string"} : allowed;
    }
}
