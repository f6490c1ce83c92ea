package com.zentaria.model.internal;

/** How a mesh sequence got its mesh. */
public enum MESH_TYPES {
    /**
     * initialize takes this, but both values store the mesh the same way.
     */
    BUILT,
    ADAPTED
}
