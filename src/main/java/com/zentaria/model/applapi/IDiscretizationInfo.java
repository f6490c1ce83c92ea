package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * The discretization levels (for example shape-function orders) a physics field offers, ordered
 * from fine to coarse, and where a feature stores the level in use.
 */
public interface IDiscretizationInfo {

    /** The level set in the given discretization feature (or the physics' shape property). */
    String getLevel(ParameterContainer feature);

    /** The next coarser level; the level itself when there is none. */
    String getLowerLevel(String level);

    /** Stores the level in the given discretization feature. */
    void setLevel(ParameterContainer feature, String level);
}
