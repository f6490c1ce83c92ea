package com.zentaria.geommesh;

import com.zentaria.model.operations.IOperation;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;

/**
 * The operation of a geometry, mesh, physics or result feature: it only holds the settings of
 * the feature type (the host program does the work these features describe).
 */
public class FeatureOperation implements IOperation {
    private final String id;
    private final PropertyRegistry propSet;

    public FeatureOperation(String id, Property... props) {
        this.id = id;
        // The registry is named id + "props", for example "FromMeshprops" for the id "FromMesh".
        this.propSet = new PropertyRegistry(id + "props", id);
        // Properties are registered in the order they are given.
        for (Property p : props) {
            propSet.registerProp(p);
        }
    }

    public String getID() {
        return id;
    }

    public String getDescription() {
        return id;
    }

    public PropertyRegistry getPropSet() {
        return propSet;
    }
}
