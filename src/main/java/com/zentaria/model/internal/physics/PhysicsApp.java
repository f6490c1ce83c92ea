package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.LambdaInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a physics interface tells the solver: eigenvalue transforms and field discretizations. */
public class PhysicsApp {
    private final LambdaInfo lambdaInfo = new LambdaInfo();
    private final Map<String, IDiscretizationInfo> discretizations = new LinkedHashMap<String, IDiscretizationInfo>();

    public LambdaInfo getLambdaInfo() {
        return lambdaInfo;
    }

    /** The discretization of the field (by name), or null if the field has none. */
    public IDiscretizationInfo getDiscretizationInfo(String field) {
        return discretizations.get(field);
    }

    public void setDiscretizationInfo(String field, IDiscretizationInfo info) {
        discretizations.put(field, info);
    }
}
