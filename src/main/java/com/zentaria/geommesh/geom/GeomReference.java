/*
 * Adds no behavior of its own: owner, geometry list, allowed space dimensions and the
 * tag-following flag go straight to GeomSelector.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.internal.GeomList;
import com.zentaria.model.internal.PropFeature;

/** Another name of GeomSelector. */
public class GeomReference extends GeomSelector {
    public GeomReference(PropFeature owner, GeomList geoms, int[] sdims, Boolean followTag) {
        super(owner, geoms, sdims, followTag);
    }
}
