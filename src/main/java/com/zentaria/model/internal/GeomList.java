package com.zentaria.model.internal;

/** The geometry sequences of a model; create(tag, sdim) takes the space dimension as text. */
public class GeomList extends ModelEntityList<GeomSequence> {

    /** type: the space dimension ("2"), or a kind such as "particle". */
    @Override
    protected GeomSequence newEntity(String tag, String type) {
        return new GeomSequence(type);
    }

    /** The geometry of this list with the tag of the given geometry (of another model), or null. */
    public GeomSequence getCurrentGeom(GeomSequence geom) {
        // Matches by tag only, so a geometry of another model maps to the one here with the same
        // tag; null gives null.
        return geom == null ? null : get(geom.tag());
    }

    /** The geometry of this list that stands for the given one (same tag), or null. */
    public GeomSequence getSavePointGeom(GeomSequence geom) {
        // Save points keep the tags, so the same tag lookup serves here.
        return getCurrentGeom(geom);
    }
}
