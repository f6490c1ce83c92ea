package com.zentaria.model.util;

import com.zentaria.model.internal.GeomFeature;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;

import java.util.ArrayList;
import java.util.List;

/** Helpers for deformed configurations: geometries made from the deformed mesh of another. */
public final class DeformedConfigUtil {

    private DeformedConfigUtil() {
    }

    /** A new empty geometry sequence of the space dimension in the model. */
    public static GeomSequence createDeformedGeom(Model model, int sdim, String tag) {
        // The space dimension is passed as the type string, so 3 gives "3".
        return model.geom().create(tag, Integer.toString(sdim));
    }

    /** The deformed configurations (in the same model) made from the geometry. */
    public static List<GeomSequence> getDeformedConfigs(GeomSequence undef) {
        List<GeomSequence> res = new ArrayList<GeomSequence>();
        // A sequence outside a model has no deformed configurations, and the list is empty.
        Model m = undef.getModel();
        if (m != null) {
            for (GeomSequence g : m.geom()) {
                // Identity comparison: only sequences whose undeformed geometry is this very
                // object.
                if (g.getUndefGeom() == undef) {
                    res.add(g);
                }
            }
        }
        return res;
    }

    /** True when the two geometry sequences have the same settings, features and geometry. */
    public static boolean equal(GeomSequence a, GeomSequence b) {
        // Settings are compared first; the repair tolerance must match exactly.
        if (a.getSdim() != b.getSdim() || a.isAxisymmetric() != b.isAxisymmetric()
            || !a.getLengthUnit().equals(b.getLengthUnit()) || !a.getAngularUnit().equals(b.getAngularUnit())
            || a.getRepairtol() != b.getRepairtol() || a.feature().size() != b.feature().size()) {
            return false;
        }
        // Both must have a geometry or both lack one. When both have one, only their stamps are
        // compared, not the geometry content.
        if ((a.getGeom() == null) != (b.getGeom() == null)
            || (a.getGeom() != null && a.getGeom().getStamp() != b.getGeom().getStamp())) {
            return false;
        }
        // Sizes are equal here. Features are compared pairwise in order, by tag and operation id
        // only, not by their properties.
        for (int i = 0; i < a.feature().size(); i++) {
            GeomFeature fa = a.feature().get(i);
            GeomFeature fb = b.feature().get(i);
            // String.valueOf makes a null operation id equal to another null id.
            if (!fa.tag().equals(fb.tag()) || !String.valueOf(fa.getOperationID()).equals(String.valueOf(fb.getOperationID()))) {
                return false;
            }
        }
        return true;
    }
}
