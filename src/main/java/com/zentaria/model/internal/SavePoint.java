package com.zentaria.model.internal;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * The compiled state a sequence solves on: the extended meshes (xmeshes), the mesh tags each was
 * built from, the study step it was compiled for and whether complex variables are split.
 */
public class SavePoint extends ModelEntity {

    private final EList<XMeshNative> xmeshes = new BasicEList<XMeshNative>();
    private final EList<String[]> meshes = new BasicEList<String[]>();
    private String study;
    private boolean splitComplex;

    public SavePoint(final String tag, final String study, final boolean splitComplex) {
        setTag(tag);
        this.study = study;
        this.splitComplex = splitComplex;
    }

    /** The first xmesh, or null. */
    public XMeshNative getXmesh() {
        // Unlike getXmesh(int), this does not rebuild a cleared xmesh.
        return xmeshes.isEmpty() ? null : xmeshes.get(0);
    }

    /** The i-th xmesh; a cleared one is first extended again, for the study step, on its meshes. */
    public XMeshNative getXmesh(final int i) {
        // A cleared xmesh is rebuilt lazily from the stored study step and the mesh tags at the
        // same index. i must be a valid index.
        if (xmeshes.get(i).getXmesh() == null) {
            xmeshes.get(i).setXmesh(getModel().extendXmesh(study, meshes.get(i)));
        }
        return xmeshes.get(i);
    }

    /** Makes the xmesh the only one. */
    public void setXmeshnative(final XMeshNative x) {
        // Both lists are cleared together, so index i of xmeshes always pairs with index i of
        // meshes.
        xmeshes.clear();
        meshes.clear();
        // The sole xmesh has no mesh tags, so a rebuild after clearing gets an empty tag list.
        addXmeshNative(x, new String[0]);
    }

    /**
     * Appends a holder of its own for the xmesh (so that changing or clearing it leaves the save
     * point the xmesh came from as it is) and (a copy of) the tags of the meshes it was built on.
     */
    public void addXmeshNative(final XMeshNative x, final String[] meshTags) {
        xmeshes.add(x.copy());
        // Null tags are stored as an empty array, keeping both lists the same length.
        meshes.add(meshTags == null ? new String[0] : meshTags.clone());
    }

    /**
     * Changes made through this live list must keep it the same length as getMeshes().
     */
    public EList<XMeshNative> getXmeshnativeGen() {
        return xmeshes;
    }

    /** The mesh tags of each xmesh, in the same order. */
    public EList<String[]> getMeshes() {
        return meshes;
    }

    /** The study step ("study/step") the save point was compiled for. */
    public String getStudy() {
        return study;
    }

    public boolean isSplitComplex() {
        return splitComplex;
    }

    /** The geometries of the save point's model. */
    public GeomList geom() {
        return getSavedModel().geom();
    }

    /** The model the save point's meshes belong to (this program keeps them in the live model). */
    public Model getSavedModel() {
        return getModel();
    }
}
