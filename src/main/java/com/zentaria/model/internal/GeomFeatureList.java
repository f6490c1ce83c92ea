package com.zentaria.model.internal;

/** The features of a geometry sequence. */
public class GeomFeatureList extends ModelEntityList<GeomFeature> {

    /**
     * The type alone sets up the feature's operation.
     */
    @Override
    protected GeomFeature newEntity(String tag, String type) {
        GeomFeature f = new GeomFeature();
        f.init(type);
        return f;
    }
}
