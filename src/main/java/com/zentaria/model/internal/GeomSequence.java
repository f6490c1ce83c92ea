package com.zentaria.model.internal;

import com.zentaria.geommesh.geom.Geom;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

/**
 * A geometry sequence: its features, the geometry they built, its space dimension and frames.
 * A deformed geometry (made from the mesh of a solution) knows the undeformed geometry it
 * comes from.
 */
public class GeomSequence extends ModelEntity {
    /**
     * Row 0 holds the spatial names and row 1 the material names; getFrame picks the row by frame.
     */
    private static final String[][] COORDS = { { "x", "y", "z" }, { "X", "Y", "Z" } };

    private final GeomFeatureList features;
    private int sdim;
    private String kind;
    private int xmeshIndex = -1;
    private boolean axisymmetric;
    private String lengthUnit = "m";
    private String angularUnit = "deg";
    private double repairtol = 1e-10;
    private GeomSequence undefGeom;
    private Geom geom;
    private GeomFeature lastBuiltFeature;

    /** type: the space dimension as text, or a kind such as "particle". */
    public GeomSequence(String type) {
        features = addChild(new GeomFeatureList());
        features.setTag("feature");
        // Only an all-digit type is a dimension: "2" gives sdim 2 and no kind. Anything else, such
        // as "particle", becomes the kind and leaves sdim at 0; null does the same with a null
        // kind.
        if (type != null && type.matches("\\d+")) {
            sdim = Integer.parseInt(type);
        } else {
            kind = type;
        }
    }

    public GeomFeatureList feature() {
        return features;
    }

    public GeomFeatureList getFeature() {
        return features;
    }

    public int getSdim() {
        // Once a geometry is built, its own dimension wins over the one given at creation.
        return geom != null ? geom.getSdim() : sdim;
    }

    public int getSDim() {
        return getSdim();
    }

    /** The number of the geometry in the extended mesh: set by the solver, else 1 + its list position. */
    public int getXmeshIndex() {
        // A negative value means the solver set none. Then the list position plus one is used, or
        // 0 outside a GeomList.
        if (xmeshIndex >= 0) {
            return xmeshIndex;
        }
        PrimitiveModelEntity c = getContainer();
        return c instanceof GeomList ? ((GeomList)c).index(tag()) + 1 : 0;
    }

    public void setXmeshIndex(int index) {
        this.xmeshIndex = index;
    }

    /** The tags of the mesh sequences of this geometry. */
    public String[] meshes() {
        List<String> res = new ArrayList<String>();
        Model m = getModel();
        if (m != null) {
            for (MeshSequence ms : m.mesh()) {
                // Compared by identity; a mesh finds its geometry by tag in the same model, so
                // only meshes of this model are listed.
                if (ms.getGeom() == this) {
                    res.add(ms.tag());
                }
            }
        }
        return res.toArray(new String[0]);
    }

    /** A deformed geometry is made from a deformed mesh of an undeformed geometry. */
    public boolean isDeformed() {
        return undefGeom != null;
    }

    public boolean isParticle() {
        return "particle".equalsIgnoreCase(kind);
    }

    /** True when a feature takes the geometry from a mesh. */
    public boolean isDefinedByMesh() {
        for (GeomFeature f : features) {
            if (GeomFeature.FROM_MESH.equals(f.getOperationID())) {
                return true;
            }
        }
        return false;
    }

    public GeomSequence getUndefGeom() {
        return undefGeom;
    }

    public void setUndefGeom(GeomSequence undef) {
        this.undefGeom = undef;
        touch();
    }

    public void axisymmetric(boolean axi) {
        this.axisymmetric = axi;
        touch();
    }

    public boolean isAxisymmetric() {
        return axisymmetric;
    }

    public void setUnits(String length, String angular) {
        this.lengthUnit = length;
        this.angularUnit = angular;
        touch();
    }

    public String getLengthUnit() {
        return lengthUnit;
    }

    public String getAngularUnit() {
        return angularUnit;
    }

    public void setRepairtol(double tol) {
        this.repairtol = tol;
        touch();
    }

    public double getRepairtol() {
        return repairtol;
    }

    /** The frame named by a FrameType: the spatial frame (x, y, z) and the material frame (X, Y, Z), which the geometry frame equals. */
    public Frame getFrame(String name) {
        // valueOf throws IllegalArgumentException for a name that is no FrameType. Every frame
        // other than spatial gets the material names.
        boolean spatial = FrameType.valueOf(name) == FrameType.spatial;
        String[] c = new String[getSdim()];
        for (int i = 0; i < c.length; i++) {
            // Coordinates past the third reuse the z name. For example, sdim 2 spatial gives x, y.
            c[i] = COORDS[spatial ? 0 : 1][Math.min(i, 2)];
        }
        return new Frame(spatial ? "spatial" : "material", c);
    }

    public Frame getGeometryFrame() {
        return getFrame(FrameType.geometry.name());
    }

    public Frame getMaterialFrame() {
        return getFrame(FrameType.material.name());
    }

    public Frame getSpatialFrame() {
        return getFrame(FrameType.spatial.name());
    }

    /** A geometry object owned by no feature. */
    public GeomObject createFreeGeomObject(String tag) {
        // It is added to no list or feature; the caller holds it.
        GeomObject o = new GeomObject();
        o.setTag(tag);
        return o;
    }

    /** The built geometry, or null before a build. */
    public Geom getGeom() {
        return geom;
    }

    public void setGeom(Geom geom) {
        this.geom = geom;
        touch();
    }

    public void setLastBuiltFeature(GeomFeature f) {
        this.lastBuiltFeature = f;
    }

    /**
     * Builds the sequence: features not yet built import their data, and the geometry becomes
     * (a copy of) the last object imported by the last feature that has one.
     */
    public void run() {
        for (GeomFeature f : features) {
            // Only FROM_MESH features import here, and only while they are not yet built.
            if (f.isActive() && f.getStatus() != FEATURE_STATUS.BUILT && GeomFeature.FROM_MESH.equals(f.getOperationID())) {
                f.importData();
            }
            // The last active feature with imported geometry wins. lastBuiltFeature is not cleared
            // first, so one set earlier stays when no feature qualifies now.
            if (f.isActive() && !f.getImportedGeom().isEmpty()) {
                lastBuiltFeature = f;
            }
        }
        if (lastBuiltFeature != null) {
            // Takes the last object the chosen feature imported.
            setGeom(lastBuiltFeature.getImportedGeom().get(lastBuiltFeature.getImportedGeom().size() - 1).getGeom().copy());
        }
        // A geometry kept from an earlier build or from setGeom also passes this check.
        if (geom == null) {
            throw new FlException("Geometry_X_has_nothing_to_build#" + tag());
        }
    }

    /** The tag of this geometry in the saved model of a save point (save points keep the tags). */
    public String getGeomTagInSavePointModel() {
        return tag();
    }
}
