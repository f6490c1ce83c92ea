package com.zentaria.solver.solution;

import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.solver.AbstractSolverProps;

/**
 * Abstract base class for the implementation of the solver general attribute
 * nodes.
 *
 */
public abstract class SolverStandardAttributeNode extends SolverAttributeNode
{
    public SolverStandardAttributeNode(String sTag, AbstractSolverProps[] universalProps )
    {
        super( sTag, universalProps );
    }
        
    /**
     * The attribute node is only contributing properties as long as it is active,
     * otherwise it is disregarded completely from the parent's data perspective.
     */
    @Override
    public final boolean contributeProps()
    {
        return (feature.isActive());
    }
    
    
    /**
     * Replaces the save point's mesh data: clears the native generations and meshes, then
     * registers a holder of the new native object and sets the holder's mesh.
     */
    protected void replaceXmeshNative( Xmesh newXmesh, String[] meshTags, SavePoint savePoint, XMeshNative newXmeshNative )
    {
        // Remove item(s) from save point
        
        // Remove native objects
        for( int i = savePoint.getXmeshnativeGen().size() - 1; i >= 0; i-- )
            savePoint.getXmeshnativeGen().remove(i);
        // Remove from external list
        for( int i = savePoint.getMeshes().size() - 1; i >= 0; i-- )
            savePoint.getMeshes().remove(i);
        
        savePoint.addXmeshNative( newXmeshNative, meshTags );        
        savePoint.getXmesh().setXmesh( newXmesh );
    }
}
