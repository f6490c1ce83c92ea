package com.zentaria.model.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A study step. Besides its properties it keeps, per physics interface, whether the step solves
 * it and with which discretization, per geometry the mesh it uses, and its multigrid levels.
 */
public class StudyFeature extends PropFeature {

    private final Map<String, Boolean> activePhysics = new HashMap<String, Boolean>();
    private final Map<String, String> discretizations = new HashMap<String, String>();
    private final Map<String, String> meshes = new HashMap<String, String>();
    private MultigridLevelList mglevels;

    public StudyFeature() {
    }

    /** The path of the step: [0] "study/step" (the analysis name), [1] study tag, [2] step tag. */
    public Supplier<String[]> getStudy() {
        return () -> {
            PrimitiveModelEntity s = getContainer() == null ? null : getContainer().getContainer();
            String st = s instanceof Study ? ((Study)s).tag() : "";
            return new String[] { st + "/" + tag(), st, tag() };
        };
    }

    /** Whether the step solves the physics interface (true unless switched off). */
    public boolean activate(final String physTag) {
        Boolean b = activePhysics.get(physTag);
        return b == null || b;
    }

    public void activate(final String physTag, final boolean on) {
        activePhysics.put(physTag, on);
        touch();
    }

    /** The discretization the step uses for the physics interface ("physics" = its own). */
    public String discretization(final String physTag) {
        String d = discretizations.get(physTag);
        return d == null ? "physics" : d;
    }

    public void discretization(final String physTag, final String disc) {
        discretizations.put(physTag, disc);
        touch();
    }

    /**
     * The mesh the step uses for the geometry, or null for the geometry's default mesh. A step with
     * a "mesh" property (geometry and mesh tags in pairs, which adaption and remeshing rewrite)
     * takes the mesh from there first.
     */
    public String mesh(final String geomTag) {
        String[] pairs = hasProperty("mesh") ? getStringArray("mesh") : new String[0];
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i].equals(geomTag)) {
                return pairs[i + 1];
            }
        }
        return meshes.get(geomTag);
    }

    public void mesh(final String geomTag, final String meshTag) {
        meshes.put(geomTag, meshTag);
        touch();
    }

    public MultigridLevelList mglevel() {
        if (mglevels == null) {
            mglevels = addChild(new MultigridLevelList());
            mglevels.setTag("mglevel");
        }
        return mglevels;
    }

    public MultigridLevel mglevel(final String tag) {
        return (MultigridLevel)mglevel().get(tag);
    }

    public MultigridLevelList getMglevel() {
        return mglevel();
    }
}
