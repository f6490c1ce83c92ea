package com.zentaria.nativeutil.properties;

/** Accepts every value, including null (an unset value). */
public class NoConstraint extends PropCheck {

    @Override
    public boolean isValid(String value) {
        return true;
    }

    @Override
    public boolean isValid(String[] values) {
        // Overridden as well, because the base version rejects a null array.
        return true;
    }

    @Override
    public String[] describeValid() {
        return new String[] {"Any value"};
    }
}
