package com.zentaria.model.internal;

import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.util.exceptions.FlException;

/**
 * A mesh sequence of a geometry: its features and the mesh they built. An adapted mesh sequence
 * holds the mesh an adaptation produced.
 */
public class MeshSequence extends ModelEntity {
    private final MeshFeatureList features;
    private String geomTag;
    private Mesh mesh;

    public MeshSequence() {
        features = addChild(new MeshFeatureList());
        features.setTag("feature");
    }

    public MeshFeatureList feature() {
        return features;
    }

    public MeshFeature feature(String tag) {
        return (MeshFeature)features.get(tag);
    }

    void setGeomTag(String geomTag) {
        this.geomTag = geomTag;
    }

    /** The geometry the mesh belongs to, or null. */
    public GeomSequence getGeom() {
        Model m = getModel();
        // Resolved by tag on every call, so renaming or removing the geometry gives null, as does
        // a detached sequence.
        return m == null || geomTag == null ? null : m.geom().get(geomTag);
    }

    public void setGeom(GeomSequence geom) {
        this.geomTag = geom == null ? null : geom.tag();
        touch();
    }

    public Mesh getMesh() {
        return mesh;
    }

    /** Stores a mesh; the stamp tells which build it comes from. */
    public void setMesh(Mesh mesh, long stamp) {
        this.mesh = mesh;
        touch();
    }

    /** Makes the sequence hold the given mesh (for example an adapted one). */
    public void initialize(Mesh mesh, MESH_TYPES type) {
        setMesh(mesh, 0);
    }

    /** Makes the sequence hold the mesh of geometry geomIndex of the extended mesh. */
    public void initialize(Xmesh xmesh, int geomIndex, MESH_TYPES type) {
        initialize(xmesh.getMesh(geomIndex, 0), type);
    }

    /**
     * Builds the mesh from the active features in order. A sequence without features keeps the
     * mesh it was given (an adapted or stored mesh).
     */
    public void run() {
        // Features run in order, each on the mesh the previous one returned. The first gets null,
        // so only a Reference can start the sequence.
        Mesh m = null;
        boolean any = false;
        for (PropFeature f : features) {
            if (f.isActive()) {
                m = ((MeshFeature)f).apply(m);
                any = true;
            }
        }
        // With no active feature, the stored mesh (for example an adapted one) stays. Only a
        // sequence with neither an active feature nor a mesh throws.
        if (!any) {
            if (mesh == null) {
                throw new FlException("Mesh_X_has_nothing_to_build#" + tag());
            }
            return;
        }
        // After a lone Reference, this holds the same mesh object as the referenced sequence.
        setMesh(m, 0);
    }
}
