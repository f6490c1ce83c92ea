package com.zentaria.model.internal;

import com.zentaria.nativemph.xmesh.Xmesh;

/** Holds the extended mesh (degrees of freedom of the dependent variables) of a save point. */
public class XMeshNative extends PrimitiveModelEntity {

    private Xmesh xmesh;
    private int dofVersion;

    public Xmesh getXmesh() {
        return xmesh;
    }

    /** Sets the xmesh; a new xmesh counts as a new version of the degrees of freedom. */
    public void setXmesh(final Xmesh xmesh) {
        // Compared by reference: setting the same xmesh again keeps the version, while clearing a
        // set xmesh counts as a change.
        if (xmesh != this.xmesh) {
            dofVersion++;
        }
        this.xmesh = xmesh;
    }

    public void clearXmesh() {
        setXmesh(null);
    }

    public int getDofVersion() {
        return dofVersion;
    }

    public void setDofVersion(final int v) {
        dofVersion = v;
    }

    /** A new holder for the same xmesh. */
    public XMeshNative copy() {
        XMeshNative c = new XMeshNative();
        // The copy shares the xmesh and its version, so both report the same dofVersion until one
        // of them is set again.
        c.xmesh = xmesh;
        c.dofVersion = dofVersion;
        c.setTag(getTag());
        return c;
    }
}
