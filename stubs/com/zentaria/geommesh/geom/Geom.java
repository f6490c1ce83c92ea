// Stand-in for the geometry kernel's geometry object: its space dimension, the mesh it was made
// from (if any) and a stamp that copies share.
package com.zentaria.geommesh.geom;

import com.zentaria.nativemph.mesh.Mesh;

public class Geom {
    private static long lastStamp;

    private final int sdim;
    private final Mesh mesh;
    private final long stamp;

    /** A geometry made from (the boundary of) a mesh. */
    public Geom(Mesh mesh) {
        this(mesh.getSdim(), mesh, nextStamp());
    }

    private Geom(int sdim, Mesh mesh, long stamp) {
        this.sdim = sdim;
        this.mesh = mesh;
        this.stamp = stamp;
    }

    private static synchronized long nextStamp() {
        return ++lastStamp;
    }

    public int getSdim() {
        return sdim;
    }

    /** Equal for a geometry and its copies. */
    public long getStamp() {
        return stamp;
    }

    public Geom copy() {
        return new Geom(sdim, mesh, stamp);
    }
}
