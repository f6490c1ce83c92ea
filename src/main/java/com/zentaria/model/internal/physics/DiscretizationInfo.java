package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;

/**
 * The discretization levels of one field (for example shape orders "3", "2", "1", fine to
 * coarse), kept in the property propName of the physics' discretization features.
 */
public class DiscretizationInfo implements IDiscretizationInfo {
    private final String propName;
    private final String[] levels;

    public DiscretizationInfo(String propName, String[] levels) {
        this.propName = propName;
        this.levels = levels.clone();
    }

    /** A new property holding the level, starting at the finest one. */
    public Property newProperty() {
        return new StringProp(propName, "Element_order", levels.length > 0 ? levels[0] : "");
    }

    public String getLevel(ParameterContainer feature) {
        Property p = feature.getParamValue(propName);
        return p != null ? p.getString() : (levels.length > 0 ? levels[0] : "");
    }

    public String getLowerLevel(String level) {
        for (int i = 0; i < levels.length - 1; i++) {
            if (levels[i].equals(level)) {
                return levels[i + 1];
            }
        }
        return level;
    }

    public void setLevel(ParameterContainer feature, String level) {
        feature.set(propName, level);
    }
}
