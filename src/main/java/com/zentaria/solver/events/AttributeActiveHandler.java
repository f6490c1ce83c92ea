/*
 * When an attribute feature is active, each other feature in the same solver feature's child list
 * with the same operation ID is cleared of its no-deactivate and no-remove flags and deactivated,
 * and the time-adaption and auto-remesh operations also exclude each other. Attribute-active
 * events reach deactivateSiblings through onModelEntityEvent, and it can also be called directly.
 * A static flag shared by all callers makes a call that starts while another is still running
 * return at once.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.solver.SolverOperationID;

import java.util.Iterator;

/**
 * When an attribute feature is activated, other instances of the same feature
 * are deactivated.
 */
public class AttributeActiveHandler extends SolverEventHandler
{
    /**
     * Shared instance returned by getInstance; the constructor is public, so other instances can
     * still be made.
     */
    private static SolverEventHandler instance = new AttributeActiveHandler();
    
    // Ensures that second call to deactivateSiblings does nothing
    private static boolean running = false;

    
    public AttributeActiveHandler()
    {
        super( SolverEvent.ATTRIBUTE_ACTIVE );
    }
    
    
    @Override
    public void onModelEntityEvent( SolverSequence seq, PropFeature prop, ModelEntityEvent evt )
    {
        deactivateSiblings( prop );
    }

    
    public static SolverEventHandler getInstance()
    {
        return instance;
    }
    
    
    /**
     * Linked to changes when the feature active flag or state changes.
     * 
     * @param feature The feature that changed.
     */
    public static void deactivateSiblings( PropFeature feature )
    {
        // Only an active feature clears its siblings; the running check keeps nested calls, for
        // example from the active(false) calls below, from walking the same list again.
        if( feature.isActiveFlag() && !running )
        {
            try
            {
                running = true;
                
                // The cast assumes the feature sits in a SolverFeatureList, and the container
                // check limits the work to lists owned by a solver feature.
                SolverFeatureList featureList = (SolverFeatureList)feature.getContainer();
                PrimitiveModelEntity container = featureList.getContainer();
                if( container instanceof SolverFeature )
                {
                    Iterator iter = featureList.iterator();
                    while( iter.hasNext() )
                    {
                        PropFeature sibling = (PropFeature)iter.next();
                        if( !sibling.equals( feature ) )
                        {
                            // Note: timeadaption and autoremesh also exclude each other.
                            if( sibling.getOperationID().equals( feature.getOperationID() ) 
                                    || ( sibling.getOperationID().equals( SolverOperationID.ID.TIMEADAPTION.getPrimaryName() ) && feature.getOperationID().equals( SolverOperationID.ID.AUTOREMESH.getPrimaryName() ) )
                                    || ( sibling.getOperationID().equals( SolverOperationID.ID.AUTOREMESH.getPrimaryName() ) && feature.getOperationID().equals( SolverOperationID.ID.TIMEADAPTION.getPrimaryName() ) ) )
                            {
                                // Both protective flags are cleared before active(false), the same
                                // order LinearSolverHandler uses when it turns off linear solvers.
                                sibling.getEntityFlags().remove( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                                sibling.getEntityFlags().remove( ModelEntityFlags.NOREMOVE.getLiteral() );
                                sibling.active( false );
                            }
                        }
                    }
                }
            }
            finally
            {
                // Reset in finally so an exception in the loop does not leave the guard set and
                // silence every later call.
                running = false;
            }
        }
    }
}
