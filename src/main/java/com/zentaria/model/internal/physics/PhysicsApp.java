package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.LambdaInfo;

/** What a physics interface tells the solver: eigenvalue transforms and field discretizations. */
public class PhysicsApp {
    /**
     * Created once per instance; getLambdaInfo always returns this same object.
     */
    private final LambdaInfo lambdaInfo = new LambdaInfo();

    public LambdaInfo getLambdaInfo() {
        return lambdaInfo;
    }

    /** The discretization of the field (by name), or null if the field has none (no field here declares one). */
    public IDiscretizationInfo getDiscretizationInfo(String field) {
        // Always null, so callers must handle null for every field name.
        return null;
    }
}
