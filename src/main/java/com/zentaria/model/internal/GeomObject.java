package com.zentaria.model.internal;

import com.zentaria.geommesh.geom.Geom;

/** A geometry object: a piece of geometry a feature imports or builds. */
public class GeomObject extends ModelEntity {
    /**
     * Null until set.
     */
    private Geom geom;

    public Geom getGeom() {
        return geom;
    }

    public void setGeom(Geom geom) {
        this.geom = geom;
    }
}
