package com.zentaria.model.internal;

/** The mesh sequences of a model; create(tag, geomTag) makes a mesh of the geometry. */
public class MeshList extends ModelEntityList<MeshSequence> {

    @Override
    protected MeshSequence newEntity(String tag, String geomTag) {
        MeshSequence m = new MeshSequence();
        // The second create argument is a geometry tag, which getGeom resolves later.
        m.setGeomTag(geomTag);
        return m;
    }
}
