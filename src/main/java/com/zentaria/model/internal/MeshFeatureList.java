package com.zentaria.model.internal;

/** The features of a mesh sequence (or the sub-features of a mesh feature). */
public class MeshFeatureList extends PropFeatureList {

    @Override
    protected PropFeature newEntity(String tag, String type) {
        MeshFeature f = new MeshFeature();
        // The feature is adopted before init, so init runs with it already attached.
        adopt(f);
        f.init(type);
        return f;
    }
}
