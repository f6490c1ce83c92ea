/*
 * Creates derived values; each gets this list as parent before init binds its properties, and a
 * null type gives Global.
 */
package com.zentaria.model.internal;

/** The derived values of the results. */
public class NumericalFeatureList extends ModelEntityList<NumericalFeature> {

    @Override
    protected NumericalFeature newEntity(String tag, String type) {
        NumericalFeature n = new NumericalFeature();
        adopt(n);
        n.init(type);
        return n;
    }
}
