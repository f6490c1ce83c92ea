package com.zentaria.nativeutil.properties;

/** Side effect of a property: run after each change of its value, with the changed property. */
public interface ActivationListener {
    /**
     * Called after each change of the value.
     */
    void activate(Property property);
}
