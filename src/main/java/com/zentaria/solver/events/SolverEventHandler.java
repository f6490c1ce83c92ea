/*
 * Base type of the solver event handlers: each subclass passes its SolverEvent to the constructor,
 * and getEvent returns it for use, as a string, when the subclasses register themselves with a
 * ModelEventManager. attach does nothing unless overridden.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PropertyEvent;

/**
 * Handles various solver events which trigger the corresponding handlers.
 * The handlers can be assigned to different PropFeatures.
 */
public abstract class SolverEventHandler
{
    private SolverEvent event;
    
    protected SolverEventHandler( SolverEvent event )
    {
        this.event = event;
    }
    
    public SolverEvent getEvent()
    {
        return event;
    }
    
    public void attach( PropFeature prop, ModelEventManager evtMgr )
    {
    }
    
    /**
     * Each of the three callbacks throws unless a subclass overrides it, so an event kind a
     * handler does not expect fails at once.
     */
    public void onModelEntityEvent( SolverSequence seq, PropFeature prop, ModelEntityEvent evt )
    {
        throw new RuntimeException( "Undefined event caught" );
    }
    
    public void onModelEntityListEvent( SolverSequence seq, PropFeature prop, ModelEntityListEvent evt )
    {
        throw new RuntimeException( "Undefined event caught" );
    }
    
    public void onPropertyEvent( SolverSequence seq, PropFeature prop, PropertyEvent evt )
    {
        throw new RuntimeException( "Undefined event caught" );
    }
}
