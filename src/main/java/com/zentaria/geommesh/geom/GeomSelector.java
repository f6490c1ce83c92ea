package com.zentaria.geommesh.geom;

import com.zentaria.model.internal.GeomList;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

/** Check for a reference to one geometry sequence; it starts at the first allowed geometry. */
public class GeomSelector extends ReferencePropCheck {
    private final int[] sdims;
    private final boolean followTag;

    /**
     * @param sdims the space dimensions allowed, null for all
     * @param followTag TRUE when the value follows a tag change of the geometry (null: false)
     */
    public GeomSelector(PropFeature owner, GeomList geoms, int[] sdims, Boolean followTag) {
        super(owner, geoms);
        // Copied, so the caller cannot change the allowed dimensions afterwards. Null keeps every
        // dimension allowed.
        this.sdims = sdims == null ? null : sdims.clone();
        this.followTag = Boolean.TRUE.equals(followTag);
    }

    @Override
    public String[] getAllowedValues() {
        // Uses the same filter as the list check, so a single reference and a list offer the same
        // tags.
        return GeomReferenceCheck.allowed(resolveEntityList(), sdims);
    }

    static boolean hasSdim(GeomSequence g, int[] sdims) {
        // Null allows every space dimension. An empty array allows none.
        if (sdims == null) {
            return true;
        }
        for (int d : sdims) {
            if (g.getSdim() == d) {
                return true;
            }
        }
        return false;
    }
}
