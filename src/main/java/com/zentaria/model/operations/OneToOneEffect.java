package com.zentaria.model.operations;

import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.ActivationListener;
import com.zentaria.nativeutil.properties.Property;

/**
 * Side effect bound to one feature: a change of the property changes that feature's result, so
 * the feature goes back to EDITED (it must be run again).
 */
public class OneToOneEffect implements ActivationListener {
    private final PropFeature feature;

    public OneToOneEffect(PropFeature feature) {
        this.feature = feature;
    }

    @Override
    public void activate(Property property) {
        // Status is set only when it differs, so an already EDITED feature is not set again. A
        // null feature is ignored.
        if (this.feature != null && this.feature.getStatus() != FEATURE_STATUS.EDITED)
            this.feature.setStatus(FEATURE_STATUS.EDITED);
    }
}
