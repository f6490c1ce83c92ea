/*
 * Offers noneValue first when it is set, then the tags of the mesh sequences in the resolved list
 * in list order; a geomTag keeps only meshes whose geometry has that tag.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.internal.MeshList;
import com.zentaria.model.internal.MeshSequence;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Check for a reference to one mesh sequence, optionally only meshes of one geometry; the value
 * noneValue (if given) stands for no mesh and is the default.
 */
public class MeshSelector extends ReferencePropCheck {
    private final String geomTag;
    private final String noneValue;
    private final boolean addNew;
    private final boolean followTag;

    public MeshSelector(PropFeature owner, MeshList meshes, String geomTag, String noneValue, boolean addNew,
                        boolean followTag) {
        super(owner, meshes);
        this.geomTag = geomTag;
        this.noneValue = noneValue;
        this.addNew = addNew;
        this.followTag = followTag;
    }

    @Override
    public String[] getAllowedValues() {
        List<String> res = new ArrayList<String>();
        if (noneValue != null) {
            res.add(noneValue);
        }
        // A null resolved list leaves only noneValue, or an empty array when noneValue is null
        // too.
        if (resolveEntityList() != null) {
            for (Object o : resolveEntityList()) {
                MeshSequence m = (MeshSequence)o;
                // With a geomTag, a mesh without a geometry is skipped because its tag cannot
                // match; a null geomTag keeps every mesh.
                if (geomTag == null || (m.getGeom() != null && geomTag.equals(m.getGeom().tag()))) {
                    res.add(m.tag());
                }
            }
        }
        return res.toArray(new String[0]);
    }
}
