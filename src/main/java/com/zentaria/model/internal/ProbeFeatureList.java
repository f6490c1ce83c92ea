/*
 * Creates the model's probes; init binds each one to a ProbeOperation, of type Probe when no type
 * is given.
 */
package com.zentaria.model.internal;

/** The probes of a model. */
public class ProbeFeatureList extends ModelEntityList<ProbeFeature> {

    @Override
    protected ProbeFeature newEntity(String tag, String type) {
        ProbeFeature p = new ProbeFeature();
        p.init(type);
        return p;
    }
}
