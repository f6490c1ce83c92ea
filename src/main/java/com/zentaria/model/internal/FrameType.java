package com.zentaria.model.internal;

/** The coordinate frames of a geometry. */
public enum FrameType {
    /**
     * The constants are lowercase, so name() gives "geometry", "material" and "spatial".
     */
    geometry, material, spatial
}
