/*
 * Removes entries from the model's solution list when a solver feature stops referring to them. A
 * property event removes the solution tagged like the old SolverSequence value; an entity event
 * removes the one named by the changed feature's 'sol' string unless that string is null or 'none'
 * or its reference resolves to the handling sequence.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.PropertyEvent;

/**
 * Takes care of removing solution data nodes that a solver feature
 * no longer refers to.
 */
public class SolRemovalHandler extends SolverEventHandler
{
    /**
     * Shared instance returned by getInstance.
     */
    private static SolverEventHandler instance = new SolRemovalHandler();

    public SolRemovalHandler()
    {
        super( SolverEvent.REMOVE_FEATURE );
    }
    
    public static SolverEventHandler getInstance()
    {
        return instance;
    }
    
    @Override
    public void onPropertyEvent( SolverSequence seq, PropFeature prop, PropertyEvent evt )
    {
        Object objOld = evt.getOldValue();
        if(objOld instanceof SolverSequence)
        {
            String tag =( (SolverSequence)objOld ).tag();
            removeSolTag( prop, tag );
        }
    }

    /**
     * Removes only a tag found among the model's solution tags, so an unknown or already removed
     * tag is skipped; the loop stops at the first match.
     */
    private void removeSolTag( PropFeature prop, String tag )
    {
        String[] solTags = prop.getModel().sol().tags();
        for ( String solTag : solTags )
        {
            if(solTag.equals( tag ))
            {
                prop.getModel().sol().remove( tag );
                break;
            }
        }
    }

    @Override
    public void onModelEntityEvent( SolverSequence seq, PropFeature prop, ModelEntityEvent evt )
    {
        handleEntityEvent( seq, (SolverFeature)prop, evt );
    }

    private void handleEntityEvent( SolverSequence seq, SolverFeature solverFeature, ModelEntityEvent evt )
    {
        SolverFeature solverFeat = (SolverFeature)evt.getObject();
        String tag = solverFeat.getString( "sol" );
        // A reference that still resolves to this sequence means the solution belongs to it and is
        // kept.
        if( tag != null && !"none".equals( tag ) && !seq.equals( solverFeat.getReference( "sol" ) ) )
        {
            removeSolTag( solverFeat, tag );
        }
    }
}
