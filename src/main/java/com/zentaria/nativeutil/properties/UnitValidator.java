/*
 * Another name for UnitCheck: the constructor hands dimension, converter and feature straight to
 * it.
 */
package com.zentaria.nativeutil.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.util.interfaces.IUnitConverter;

public class UnitValidator extends UnitCheck {
    public UnitValidator(String dimension, IUnitConverter converter, PropFeature feature) {
        super(dimension, converter, feature);
    }
}
