/*
 * Keeps the '<name>use' and '<name>hide' companion properties of the solution references linpsol,
 * initsol and notsol in step with what each reference points to. attach registers a list handler
 * on the feature list of each referenced SolverSequence; a change in such a list recomputes
 * whether the companion is hidden, and a change of the reference moves the list handler from the
 * old sequence to the new one and resets the companion to 'current'. Only names the operation's
 * property set defines are handled.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.nativeutil.properties.CompoundCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.annotations.SolutionReferenceCheck;
import com.zentaria.util.classes.FlStringList;

/**
 * Handles drop-down list sub properties.
 */
public class SubListHandler extends SolverEventHandler
{
    /**
     * Shared instance returned by getInstance.
     */
    private static SolverEventHandler instance = new SubListHandler();

    // Ensures that second call to handlePropertyChange does nothing.
    private boolean running = false;

    public SubListHandler()
    {
        super( SolverEvent.SWITCH_SUB_LIST );
    }

    public static SolverEventHandler getInstance()
    {
        return instance;
    }
    
    @Override
    public void attach( PropFeature prop, ModelEventManager evtMgr )
    {
        PropertyRegistry propSet = prop.getOperation().getPropSet();
        // Operations without a property set get no handlers.
        if( propSet == null )
            return;
        
        // Collects only those of the three names that the property set defines.
        FlStringList solProperties = new FlStringList();
        Property propTest = propSet.getFromAllProperty( "linpsol" );
        if( propTest != null )
            solProperties.add( "linpsol" );
        
        propTest = propSet.getFromAllProperty( "initsol" );
        if( propTest != null )
            solProperties.add( "initsol" );
        
        propTest = propSet.getFromAllProperty( "notsol" );
        if( propTest != null )
            solProperties.add( "notsol" );
        
        for( String str : solProperties.toArray() )
            registerHandler( prop, evtMgr, str );
    }
    
    private void registerHandler( PropFeature prop, ModelEventManager evtMgr, String str )
    {
        // 'zero' means no sequence is referenced, so there is no list to listen to; any other
        // value is cast as a reference to a SolverSequence.
        if( !prop.getString( str ).equals( "zero" ) )
            evtMgr.addListEventHandler( (ModelEntityList)((SolverSequence)prop.getReference( str )).feature(), LIST_EVENT_TYPES.ANY, prop, getEvent().toString(), false );
    }

    @Override
    public void onModelEntityListEvent( SolverSequence seq, PropFeature prop, ModelEntityListEvent evt )
    {
        // A feature no longer in the model is ignored.
        if( !prop.isInModel() )
            return;
        
        PropertyRegistry propSet = prop.getOperation().getPropSet();
        if( propSet == null )
            return;
        
        FlStringList solProperties = new FlStringList();
        Property propTest = propSet.getFromAllProperty( "linpsol" );
        if( propTest != null )
            solProperties.add( "linpsol" );
        
        propTest = propSet.getFromAllProperty( "initsol" );
        if( propTest != null )
            solProperties.add( "initsol" );
        
        propTest = propSet.getFromAllProperty( "notsol" );
        if( propTest != null )
            solProperties.add( "notsol" );
        
        for( String str : solProperties.toArray() )
        {
            Property p = getUseProperty( prop, str );
            SolutionReferenceCheck solCheck =  getSolCheck( p );
            String[] allowedValues = solCheck.getAllowedValues();
            
            // The companion is shown only when the solution check allows at least one value; null
            // or an empty array hides it, so two allowed values give 'off' and none gives 'on'.
            if( allowedValues != null && allowedValues.length > 0 )
                prop.set( str + "hide", "off" );
            else
                prop.set( str + "hide", "on" );
        }
    }

    @Override
    public void onPropertyEvent( SolverSequence seq, PropFeature prop, PropertyEvent evt )
    {
        handlePropertyChange( prop, evt );
    }

    private void handlePropertyChange( PropFeature prop, PropertyEvent evt )
    {
        // The set calls below change properties of this same feature; the guard makes any nested
        // call through this handler return at once.
        if( !running )
        {
            running = true;
            
            try
            {
                ModelEventManager evtMgr = evt.getEventManager();
                Object objOld = evt.getOldValue();
                
                // The old sequence's list handler is dropped first, so the feature stops listening
                // to a sequence it no longer refers to.
                if( objOld instanceof SolverSequence )
                {
                    evtMgr.removeListEventHandler( (ModelEntityList)((SolverSequence)objOld).feature(), LIST_EVENT_TYPES.ANY, prop, getEvent().toString(), false );
                }
                
                Object objNew = evt.getNewValue();
                boolean needsSubList = ( objNew instanceof SolverSequence );
                
                String str = evt.getPropName();
                // Without a sequence there is nothing to choose from, so the companion is hidden
                // and reset to 'current'.
                if( !needsSubList )
                {
                    prop.set( str + "hide", "on" );
                    prop.set( str + "use", "current" );
                }
                
                Property p = getUseProperty( prop, str );
                SolutionReferenceCheck solCheck = getSolCheck( p );
                
                if( needsSubList )
                {
                    // A newly referenced sequence also starts from 'current'.
                    prop.set( str + "use", "current" );
                    
                    String[] allowedValues = solCheck.getAllowedValues();
                    if( allowedValues != null && allowedValues.length > 0 )
                        prop.set( str + "hide", "off" );
                    else
                        prop.set( str + "hide", "on" );
                    
                    // Listen to the new sequence's feature list so later list changes update the
                    // hide flag through onModelEntityListEvent.
                    registerHandler( prop, evtMgr, str );
                }
            }
            finally
            {
                running = false;
            }
        }
    }

    // The solution reference check is the second part of the compound check.
    private SolutionReferenceCheck getSolCheck( Property p )
    {
        // A property whose check is not a CompoundCheck, or has fewer than two checks, makes this
        // cast or index fail.
        CompoundCheck compoundCheck = (CompoundCheck)p.getCheck();
        Object[] checks = compoundCheck.getChecks();
        
        return (SolutionReferenceCheck)checks[1];
    }

    private Property getUseProperty( PropFeature prop, String str )
    {
        // Example: 'initsol' gives the 'initsoluse' property of the operation's property set.
        return prop.getOperation().getPropSet().getFromAllProperty( str + "use" );
    }
}
