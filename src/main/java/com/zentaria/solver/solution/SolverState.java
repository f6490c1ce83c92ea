/*
 * Defines the state variable node: a field node built from state and scaling settings, described
 * as "State".
 */
package com.zentaria.solver.solution;

import com.zentaria.solver.AbstractSolverProps;

/**
 * State variable definition node.
 * 
 */
public class SolverState extends SolverFieldNode
{
    public SolverState(String sTag)
    {
        super( sTag, new AbstractSolverProps[] { StateSettings.getInstance(), 
                                                 ScalingSettings.getInstance() } );
    }
    
    public String getDescription()
    {
        return "State";
    }
}
