/*
 * Builds the features of a physics interface's feature list. Each new feature gets a
 * FeatureOperation named by its type and is set up with that type. Only the type "Discretization"
 * gives the operation a property, a "frame" string that defaults to "spatial"; every other type
 * gets an operation with no properties.
 */
package com.zentaria.model.internal.physics;

import com.zentaria.geommesh.FeatureOperation;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;

import java.util.ArrayList;
import java.util.List;

/**
 * The features of a physics interface. A new "Discretization" feature has a "frame".
 */
public class PhysicsFeatureList extends ModelEntityList<PhysicsFeature> {

    @Override
    protected PhysicsFeature newEntity(String tag, String type) {
        List<Property> props = new ArrayList<Property>();
        // The match is exact and case-sensitive, so a null or differently cased type gets no
        // "frame".
        if ("Discretization".equals(type)) {
            props.add(new StringProp("frame", "Frame", "spatial"));
        }
        PhysicsFeature f = new PhysicsFeature();
        f.setOperation(new FeatureOperation(type, props.toArray(new Property[0])), type);
        return f;
    }
}
