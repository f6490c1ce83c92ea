package com.zentaria.model.internal.physics;

import com.zentaria.model.internal.ParameterContainer;

/** A feature of a physics interface; its settings are parameters (for example a discretization). */
public class PhysicsFeature extends ParameterContainer {
}
