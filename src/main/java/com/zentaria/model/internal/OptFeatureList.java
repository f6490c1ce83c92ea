package com.zentaria.model.internal;

/** A list of optimization objectives, bounds or constraints. */
public class OptFeatureList extends ModelEntityList<OptFeature> {

    public OptFeatureList() {
    }

    @Override
    protected OptFeature newEntity(final String tag, final String type) {
        return new OptFeature();
    }
}
