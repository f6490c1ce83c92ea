/*
 * Stores a copy of the sequence's current solution in a separate solution sequence of STORE type.
 * Creation picks or creates the target through the "sol" property and gives the node and the
 * target the same name. Execution first clears the node, then copies only when a study step
 * precedes this node. It takes the mesh from the sequence's save point and fails when there is
 * none. Removal of the node and changes of "sol" are routed to SolRemovalHandler.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.SolSeqDescriptor;
import com.zentaria.solver.events.SolRemovalHandler;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

import java.util.Iterator;

/**
 * Solution storage node @ the solver level
 * 
 */
public class SolverSolution extends SolverSequenceNode
{
    public SolverSolution(String sTag)
    {
        super( sTag, new AbstractSolverProps[] { SolutionAttributes.getInstance(), SolverPropertyGroups.LogOutput.getInstance() } );        
    }    

    public String getDescription()
    {
        return "Store_solution"; //$NON-NLS-1$
    }    

    @Override
    public void postCreateInit( SolverSequence solseq, SolverFeature feat )
    {
        super.postCreateInit( solseq, feat );
        
        // Create or reuse the solution
        String sol = resolveSolutionTag( (PropFeature)feat );
        SolverSequence solseqStore = feat.getModel().sol( sol );
        solseqStore.setSolType( SOLSEQ_TYPES.STORE );

        // Construct a name
        feat.name( FlLocale.getString( getDescription(), true ) + 
                   solseqStore.name().replaceFirst( FlLocale.getString( solseqStore.getDefaultName(), true ) , "" ) ); //$NON-NLS-1$

        // The store takes the same name, so node and store show the same label.
        solseqStore.name( feat.name() );
    }

    /**
     * Does not call the base registration; only the two SolRemovalHandler routes are set.
     */
    @Override
    public void addEventHandlers( ModelEventManager eventMgr, SolverSequence solseq,
                                  SolverFeature feat )
    {

        // Register for the remove event on the current feature
        eventMgr.addEntityEventHandler( feat, ENTITY_EVENT_TYPES.REMOVE, 
                feat, SolRemovalHandler.getInstance().getEvent().toString(), false );

        // Register the SolRemovalHandler as a property event handler for sol
        // (just on the PROPERTY_EVENT_TYPES.PROPERTY event).
        eventMgr.addPropertyEventHandler( feat, PROPERTY_EVENT_TYPES.PROPERTY, "sol",
                feat, SolRemovalHandler.getInstance().getEvent().toString(), false );
    }

    @Override
    protected void doExecute( SolverRunState runState ) throws FlException
    {
        // Clear old stuff
        clear( new ISolverPropCollector[]{ runState } );

        // Look for a study step before this node; without one there is no solution to store.

        String curSolFeatTag = feature.tag();

        SolverFeature sfeat = null;
        // Scans the sequence's features in order: the first StudyStep ends the scan with a hit,
        // and reaching this node first ends it empty. For [StudyStep, X, this] the step is found;
        // for [X, this, StudyStep] nothing is stored.
        for ( Iterator iterator = sequence.feature().iterator(); iterator.hasNext(); )
        {
            PropFeature pfeat = (PropFeature)iterator.next();
            SolverFeature sfeat2 = (SolverFeature)pfeat;
            if ( sfeat2.getOperationID().equals( "StudyStep" ) ) //$NON-NLS-1$
            {
                sfeat = sfeat2;
                break;
            }
            else
            {
                if ( curSolFeatTag.equals( sfeat2.tag() ) )
                {
                    // If we haven't seen any study step up until the current point then
                    // we won't have any useful solution to store.
                    break;
                }
            }
        }

        // Without a preceding study step the node ends with no mesh and no solution, and nothing
        // is copied.
        if ( sfeat == null )
        {
            xmesh = null;
            solution = null;
            return;
        }

        String sol = resolveSolutionTag( (PropFeature)feature );

        // The sequence's solution is copied under the resolved tag, then the target gets the study
        // and this node's name.
        sequence.copySolution( sol );
        SolverSequence solseq = feature.getModel().sol( sol );
        Study study = sequence.getStudy();
        if ( study != null )
        {
            solseq.study( study.tag() );
        }
        solseq.name( feature.name() );

        // The type and "sol" are set here as well as at creation, because resolveSolutionTag
        // creates a new solution whenever "sol" is "none".
        feature.getModel().sol( sol ).setSolType( SOLSEQ_TYPES.STORE );
        feature.set( "sol", sol );

        SavePoint savePoint = sequence.getSavePoint();

        // The copy above has already taken place when this check throws No_solver_configuration.
        if ( savePoint == null || savePoint.getXmesh() == null 
                || savePoint.getXmesh().getXmesh() == null )
        {
            throw new FlException( "No_solver_configuration" ); //$NON-NLS-1$
        }
        // Update solution and xmesh
        xmesh = savePoint.getXmesh().getXmesh();
        // The mesh comes from the save point and the solution from the sequence.
        solution = sequence.getSolution();
    }

    /**
     * Resolving solution tag.
     */
    private String resolveSolutionTag( PropFeature feature )
    {
        // Create new solution
        String soltag = feature.getModel().sol().uniquetag( "sol" ); //$NON-NLS-1$

        // The unique tag computed above is used only when "sol" is "none", in which case a
        // solution is created under it; otherwise it is discarded.
        if ( !feature.getString( "sol" ).equals( "none" ) )
        {
            // A solution is already selected, reuse it.
            soltag = feature.getString( "sol" );
        }
        else
        {
            feature.getModel().sol().create( soltag );
        }
        // Writing the tag back makes later calls reuse the same solution instead of creating
        // another.
        feature.set("sol", soltag);

        return soltag;
    }

    /**
     * Removal of this node cannot be undone.
     */
    @Override
    public final boolean canUndoRemove()
    {
        return false;
    }
    
    /**
     * Single shared instance that registers the "sol" choice in the "general" group.
     */
    private static class SolutionAttributes extends AbstractSolverProps {        
        private static SolutionAttributes instance = new SolutionAttributes();
        
        private SolutionAttributes()
        {
    super( "general", "General" ); //$NON-NLS-1$
        }

        public static SolutionAttributes getInstance()
        {
    return instance;  
        }
        
        @Override
        public void addProps(PropertyRegistry registry, PropFeature feature )
        {
            // The choice lists the model's solutions plus a "none" entry labeled "None"; that
            // value makes resolveSolutionTag create a new solution.
            PropertyHandle sol = SolverProperties.solutionGroup( feature, "sol",
                    feature.getModel().sol(), "none", "None",  //$NON-NLS-1$
                    null, null );
            sol.annotate().setWidgetType(IAnnotation.WidgetType.COMBO_BOX);
            sol.annotate().setInfo( new SolSeqDescriptor( feature ) );
            registry.registerProp( sol );
        }
    }
}
