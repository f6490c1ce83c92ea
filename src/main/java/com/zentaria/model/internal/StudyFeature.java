package com.zentaria.model.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A study step. Besides its properties it keeps, per geometry, the mesh it uses, and its multigrid
 * levels.
 */
public class StudyFeature extends PropFeature {

    private final Map<String, String> meshes = new HashMap<String, String>();
    private MultigridLevelList mglevels;

    /** The path of the step: [0] "study/step" (the analysis name), [1] study tag, [2] step tag. */
    public Supplier<String[]> getStudy() {
        // The path is computed each time the supplier is called, so it follows later renames and
        // moves. The step sits in a StudyFeatureList inside the study; outside a study the study
        // part is "". Example: study "std1", step "stat" gives {"std1/stat", "std1", "stat"}.
        return () -> {
            PrimitiveModelEntity s = getContainer() == null ? null : getContainer().getContainer();
            String st = s instanceof Study ? ((Study)s).tag() : "";
            return new String[] { st + "/" + tag(), st, tag() };
        };
    }

    /** Whether the step solves the physics interface: every step solves every interface here. */
    public boolean activate(final String physTag) {
        return true;
    }

    /** The discretization the step uses for the physics interface: its own ("physics"). */
    public String discretization(final String physTag) {
        return "physics";
    }

    /**
     * The mesh the step uses for the geometry, or null for the geometry's default mesh. A step with
     * a "mesh" property (geometry and mesh tags in pairs, which adaption and remeshing rewrite)
     * takes the mesh from there first.
     */
    public String mesh(final String geomTag) {
        String[] pairs = hasProperty("mesh") ? getStringArray("mesh") : new String[0];
        // A trailing unpaired entry is ignored. Example: {"geom1", "mesh2"} maps geom1 to mesh2,
        // and other geometries fall back to the map.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i].equals(geomTag)) {
                return pairs[i + 1];
            }
        }
        return meshes.get(geomTag);
    }

    public void mesh(final String geomTag, final String meshTag) {
        // Only the map is written, so a "mesh" property pair for the same geometry still wins in
        // mesh(String).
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
