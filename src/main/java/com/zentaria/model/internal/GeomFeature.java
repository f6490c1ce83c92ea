package com.zentaria.model.internal;

import com.zentaria.geommesh.FeatureOperation;
import com.zentaria.geommesh.geom.Geom;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A feature of a geometry sequence. A "FromMesh" feature imports the geometry of the mesh a
 * solution ("solution", a solution sequence tag) was computed on.
 */
public class GeomFeature extends PropFeature {
    public static final String FROM_MESH = "FromMesh";

    private final EList<GeomObject> importedGeom = new BasicEList<GeomObject>();

    /** Binds the operation of the type: the settings the type has. */
    void init(String type) {
        if (FROM_MESH.equals(type)) {
            // Only FromMesh has a setting, "solution", which is empty by default. Every other type
            // gets an operation with no properties.
            setOperation(new FeatureOperation(type, new StringProp("solution", "Solution", "")), type);
        } else {
            setOperation(new FeatureOperation(type), type);
        }
    }

    /** The geometry objects the feature imported. */
    public EList<GeomObject> getImportedGeom() {
        return importedGeom;
    }

    public void setBuildStatus(FEATURE_STATUS status) {
        setStatus(status);
    }

    /** The geometry sequence the feature is in, or null. */
    public GeomSequence getGeomSequence() {
        // Walks up every container level, so the sequence is found even when it is not the direct
        // container.
        for (PrimitiveModelEntity e = getContainer(); e != null; e = e.getContainer()) {
            if (e instanceof GeomSequence) {
                return (GeomSequence)e;
            }
        }
        return null;
    }

    /**
     * Imports the geometry of the mesh the solution "solution" was computed on: the mesh of the
     * undeformed geometry of this sequence in the solution's extended mesh.
     */
    public void importData() {
        if (!FROM_MESH.equals(getOperationID())) {
            // Only FromMesh features import data. Every other type throws.
            throw new FlException("Feature_X_imports_no_data#" + tag());
        }
        GeomSequence seq = getGeomSequence();
        Model model = getModel();
        // A missing model, or no solution with that tag, leaves xmesh null and leads to the error
        // below.
        SolverSequence sol = model == null ? null : model.sol(getString("solution"));
        Xmesh xmesh = sol == null ? null : sol.getXmesh();
        if (seq == null || xmesh == null) {
            throw new FlException("Deformed_configuration_cannot_be_created");
        }
        // Reads the mesh of the undeformed geometry when the sequence has one, and otherwise the
        // sequence's own mesh.
        GeomSequence source = seq.getUndefGeom() != null ? seq.getUndefGeom() : seq;
        GeomObject obj = seq.createFreeGeomObject("geomfrommesh");
        obj.setGeom(new Geom(xmesh.getMesh(source.getXmeshIndex(), 0)));
        // Clears before adding, so a repeated import leaves exactly one object.
        importedGeom.clear();
        importedGeom.add(obj);
        // The status becomes BUILT only after a successful import. An exception above leaves it
        // unchanged.
        setStatus(FEATURE_STATUS.BUILT);
    }
}
