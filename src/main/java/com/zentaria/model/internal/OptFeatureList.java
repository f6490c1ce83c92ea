package com.zentaria.model.internal;

/** A list of optimization objectives, bounds or constraints; the type is the feature's operation id. */
public class OptFeatureList extends ModelEntityList<OptFeature> {

    @Override
    protected OptFeature newEntity(final String tag, final String type) {
        OptFeature f = new OptFeature();
        // Only the id is bound, with no operation, so hasProperty is false and property reads
        // fail.
        f.setOperation(null, type);
        return f;
    }
}
