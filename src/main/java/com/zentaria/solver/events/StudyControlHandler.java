/*
 * Reacts to changes of a solver feature's control property by moving the SolverControlSync handler
 * from the previously referenced study feature to the newly referenced one. Only control changes
 * reach updateControl, which removes the handler from an old StudyFeature value and, unless
 * control is now 'user', adds it to the newly referenced StudyFeature and calls
 * SolverControlSync.syncFromStudy.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.internal.events.PropertyEvent;

import org.eclipse.emf.ecore.EObject;

/**
 * Monitors changes to the control property of a solver feature
 * to take care of proper PropertyEvent handler attachment/removal.
 */
public class StudyControlHandler extends SolverEventHandler
{
    /**
     * Shared instance returned by getInstance.
     */
    private static SolverEventHandler instance = new StudyControlHandler();

    public StudyControlHandler()
    {
        super( SolverEvent.STUDY_CONTROL );
    }

    public static SolverEventHandler getInstance()
    {
        return instance;
    }
    
    @Override
    public void onPropertyEvent( SolverSequence seq, PropFeature prop, PropertyEvent evt )
    {
        handlePropertyChange( (SolverFeature)prop, evt );
    }
    
    private void handlePropertyChange( SolverFeature solverFeature, PropertyEvent evt )
    {
        String propName = evt.getPropName();

        if( "control".equals( propName ) )
        {
            updateControl( solverFeature, evt ); 
        }
    }

    private void updateControl( SolverFeature solverFeature, PropertyEvent evt )
    {
        Object objOld = evt.getOldValue();
        
        ModelEventManager eventManager = evt.getEventManager();
        
        if( objOld instanceof StudyFeature )
        {
            // The handler is keyed by the SolverControlSync event name rather than this handler's,
            // and listens to any property of the study.
            eventManager.removePropertyEventHandler( (StudyFeature)objOld, PROPERTY_EVENT_TYPES.ANYPROPERTY, solverFeature, SolverControlSync.getInstance().getEvent().toString(), false );
        }
        
        // With 'user' no study is watched; the handler on the old study has already been removed
        // above.
        if( !("user".equals( solverFeature.getString( "control" ) ) ) )
        {
            EObject objNew = solverFeature.getReference( "control" );
    
            if( objNew instanceof StudyFeature )
            {
                eventManager.addPropertyEventHandler( (StudyFeature)objNew, PROPERTY_EVENT_TYPES.ANYPROPERTY, solverFeature, SolverControlSync.getInstance().getEvent().toString(), false );
                
                // Synced at once so the feature matches the new study without waiting for one of
                // its properties to change.
                SolverControlSync.syncFromStudy( solverFeature, (StudyFeature)objNew );
            }
        }
    }
}
