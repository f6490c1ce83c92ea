/*
 * Base for sequence nodes that keep a solution and its mesh after running. Subclasses set the two
 * fields, the has-methods accept them only when non-null and valid, and doClear resets both.
 */
package com.zentaria.solver.solution;

import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverRunState;

/**
 * Class providing common functionality for XMESH-related subclasses
 *
 */
public abstract class SolverSequenceNode extends SolverOperation
{
    /**
     * Both fields stay null until a subclass run sets them, and again after each doClear.
     */
    protected Solution solution = null;
    protected Xmesh xmesh = null;

    @Override
    public boolean hasSolverLog() 
    {
        return false;
    }    

    public SolverSequenceNode( String sTag, AbstractSolverProps[] universalProps )
    {
        super( sTag, universalProps );
    }

    public boolean isAttributeOperation()
    {
        return true;
    }

    public final Solution getSolution()
    {
        return solution;    
    }
    
    public final boolean hasSolution()
    {
        return (( solution != null ) && ( solution.isValid( ) ));
    }
    
    public final Xmesh getXmesh()
    {
        return xmesh;
    }
    
    public final boolean hasXmesh()
    {
        return (( xmesh != null ) && ( xmesh.isValid( ) ));
    }

    @Override
    public final void doClear( SolverRunState runState )
    {
        solution = null;
        xmesh = null;

        // The fields are reset before any recorded run error is rethrown, so a failed run still
        // leaves them null.
        if ( runState.getError() != null )
            throw runState.getError();
    }
}
