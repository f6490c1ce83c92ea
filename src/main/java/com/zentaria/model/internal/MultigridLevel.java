package com.zentaria.model.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * A multigrid level of a study step: its settings (such as "discretization", held by the level
 * itself since it has no operation) and the mesh it uses per geometry. Its xmesh index is its mesh case: 1 for the first level below the top.
 */
public class MultigridLevel extends PropFeature {

    /**
     * The settings live here, since there is no operation, so the property methods are overridden.
     */
    private final Map<String, String[]> values = new HashMap<String, String[]>();
    private final Map<String, String> meshes = new HashMap<String, String>();

    @Override
    public boolean hasProperty(final String name) {
        return values.containsKey(name);
    }

    @Override
    public void set(final String name, final String[] value) {
        // Copied in and out, so callers cannot change the stored arrays.
        values.put(name, value.clone());
        touch();
    }

    @Override
    public void set(final String name, final String value) {
        set(name, new String[] { value });
    }

    @Override
    public String[] getStringArray(final String name) {
        String[] v = values.get(name);
        // An unknown name gives an empty array, not an error.
        return v == null ? new String[0] : v.clone();
    }

    public void mesh(final String geomTag, final String meshTag) {
        meshes.put(geomTag, meshTag);
        touch();
    }

    /** The mesh case of the level: its 1-based position in the level list. */
    public int getXmeshIndex() {
        PrimitiveModelEntity l = getContainer();
        // Example: the second level in the list gives 2; a level outside such a list gives 0.
        return l instanceof MultigridLevelList ? ((MultigridLevelList)l).index(tag()) + 1 : 0;
    }
}
