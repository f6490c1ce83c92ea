/*
 * Each mesh feature holds one of three operations, chosen by its type, and apply passes a mesh
 * through the feature and then through its active sub-features in order. A Reference takes the
 * mesh of another sequence and builds that sequence first if it has no mesh yet. Scale and Refine
 * change the mesh they receive. MeshSequence.run starts this chain with null, so its first active
 * feature must be a Reference.
 */
package com.zentaria.model.internal;

import com.zentaria.geommesh.FeatureOperation;
import com.zentaria.geommesh.mesh.MeshOperationID;
import com.zentaria.geommesh.mesh.MeshOperations;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;

/**
 * A feature of a mesh sequence: Reference (starts from the mesh of the sequence "sequence"),
 * Scale (element size times "scale"), Refine (method "rmethod"). Sub-features act on the mesh
 * their feature gives.
 */
public class MeshFeature extends PropFeature {

    /**
     * An unknown type throws, so every feature has exactly one of these operations.
     */
    void init(String type) {
        MeshOperationID.ID id = MeshOperationID.ID.of(type);
        if (id == MeshOperationID.ID.REFERENCE) {
            setOperation(new FeatureOperation(type, new StringProp("sequence", "Mesh", "")), type);
        } else if (id == MeshOperationID.ID.SCALE) {
            setOperation(new FeatureOperation(type, new DoubleProp("scale", "Element_size_scaling_factor", 1.0)), type);
        } else if (id == MeshOperationID.ID.REFINE) {
            setOperation(new FeatureOperation(type, new StringProp("rmethod", "Refinement_method", "regular")), type);
        } else {
            throw new FlException("Unknown_mesh_operation_X#" + type);
        }
    }

    @Override
    protected PropFeatureList newFeatureList() {
        // Sub-features are made by MeshFeatureList, so they are MeshFeatures, which the cast in
        // apply relies on.
        return new MeshFeatureList();
    }

    /** The mesh this feature and its active sub-features make from the mesh before it. */
    public Mesh apply(Mesh mesh) {
        Mesh m = mesh;
        MeshOperationID.ID id = MeshOperationID.ID.of(getOperationID());
        if (id == MeshOperationID.ID.REFERENCE) {
            Model model = getModel();
            // A feature with no model fails the same way as an unknown sequence tag.
            MeshSequence ref = model == null ? null : model.mesh(getString("sequence"));
            if (ref == null) {
                throw new FlException("Referenced_mesh_X_not_found#" + getString("sequence"));
            }
            if (ref.getMesh() == null) {
                ref.run();
            }
            m = ref.getMesh();
        } else if (m == null) {
            throw new FlException("No_mesh_to_modify_in_X#" + tag());
        } else if (id == MeshOperationID.ID.SCALE) {
            m = MeshOperations.scale(m, getDouble("scale"));
        } else {
            m = MeshOperations.refine(m, getString("rmethod"));
        }
        // Sub-features chain: a Scale of 2 with a Refine sub-feature returns refine(scale(m, 2)).
        for (PropFeature sub : feature()) {
            if (sub.isActive()) {
                m = ((MeshFeature)sub).apply(m);
            }
        }
        return m;
    }
}
