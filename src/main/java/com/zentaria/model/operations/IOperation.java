package com.zentaria.model.operations;

import com.zentaria.nativeutil.properties.PropertyRegistry;

/** An operation bound to one feature: it owns the feature's properties (values and checks). */
public interface IOperation {

    /** The operation id, the name the feature was created with. */
    String getID();

    /** A resource key describing the operation. */
    String getDescription();

    /** The registry holding the feature's properties and their values. */
    PropertyRegistry getPropSet();
}
