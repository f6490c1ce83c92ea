package com.zentaria.model.internal;

import com.zentaria.nativeutil.properties.Property;

/** A feature whose settings can be read as parameters (for example physics discretization). */
public class ParameterContainer extends PropFeature {

    /** The property holding the parameter, or null if the feature has none of that name. */
    public Property getParamValue(final String name) {
        // A feature without an operation has no parameters, so the result is null rather than an
        // error.
        return getOperation() == null ? null : getOperation().getPropSet().getFromAllProperty(name);
    }
}
