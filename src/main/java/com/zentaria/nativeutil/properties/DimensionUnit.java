/*
 * A UnitCheck that passes dimension, converter and feature to its parent unchanged, adding
 * nothing.
 */
package com.zentaria.nativeutil.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.util.interfaces.IUnitConverter;

public class DimensionUnit extends UnitCheck {
    public DimensionUnit(String dimension, IUnitConverter converter, PropFeature feature) {
        super(dimension, converter, feature);
    }
}
