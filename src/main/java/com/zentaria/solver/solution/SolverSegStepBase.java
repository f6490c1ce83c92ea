/*
 * Builds the settings of one segregated step inside a coupling node and keeps its component list
 * tied to the model. The components come from the "comp" arrays of the variable features
 * referenced by "segvar". getComp gathers them, and post-creation stores them as "segcomp".
 * Handlers are registered on "segvar", on the variable nodes and on the sequence's feature list.
 * getProps adds one group per step to "seggrps" and appends one entry per step to each sub-step
 * array setting. It then lets the subclass fill the step's group through addSolverProps before the
 * remaining feature properties are copied.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID.ID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.ComponentsListHandler;
import com.zentaria.solver.events.CouplingActivationHandler;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SolverSegStepBase extends SolverCoupling
{
    public SolverSegStepBase(String sTag, AbstractSolverProps[] universalProps )
    {
        super( sTag, universalProps );
    }

    @Override
    protected void addPostCreateInit( SolverSequence solSeq, PropFeature feature )
    {
        // Starts "segcomp" from the full component list, so a "manual" specification begins with
        // the same list that "all" would produce; getProps reads this stored value only in manual
        // mode.
        feature.set( "segcomp", getComp( feature ).toStringArray() );
    }

    @Override
    public FlStringList getComp( PropFeature feature )
    {
        // Components are appended in the order of the referenced features: features with comp
        // ["u","v"] and ["p"] give ["u","v","p"], and an empty "segvar" gives an empty list.
        List<?> segvar = feature.getReferenceArray( "segvar" );
        FlStringList aComp = new FlStringList();

        // The unchecked cast assumes every referenced entity is a SolverFeature; any other type
        // fails with a ClassCastException.
        for ( SolverFeature varFeat : (List<SolverFeature>)segvar )
            aComp.appendAll( new FlStringList( varFeat.getStringArray( "comp" ) ).toStringArray() );

        return aComp;
    }

    /**
     * Final, so the base registrations cannot be dropped; subclasses add their own handlers
     * through addSubEventHandlers, which runs last.
     */
    @Override
    public final void addEventHandlers( ModelEventManager eventMgr,
            SolverSequence solseq,
            SolverFeature feature )
    {
        // Activation changes of this feature are routed to the coupling activation handler.
        eventMgr.addEntityEventHandler( feature,
                ENTITY_EVENT_TYPES.ACTIVE,
                feature, CouplingActivationHandler.getInstance().getEvent().toString(), false );
        // A change of "segvar" alters the component list, so it is routed to ComponentsListHandler
        // with this feature as target.
        eventMgr.addPropertyEventHandler( feature, PROPERTY_EVENT_TYPES.PROPERTY, "segvar",
                feature, ComponentsListHandler.getInstance().getEvent().toString(),
                false );
        // Any change to the sequence's feature list triggers FeatureUpdateHandler; the cast
        // assumes the sequence's feature container is a ModelEntityList.
        eventMgr.addListEventHandler( (ModelEntityList)solseq.feature(), LIST_EVENT_TYPES.ANY,
                feature, FeatureUpdateHandler.getInstance().getEvent().toString(),
                false );

        // Also listens to "comp" on the variables list so that component edits on variable nodes
        // reach ComponentsListHandler.
        registerVarHandlers( feature, (ModelEntityList)SolverProperties.findVariablesFeatureList( feature ), eventMgr );

        addSubEventHandlers( eventMgr, solseq, feature );
    }

    /**
     * Mirrors addVarHandlers argument for argument, with remove calls in place of add calls,
     * taking the event manager from the feature's model.
     */
    public void removeVarHandlers( SolverFeature feature, ModelEntityList varDesc )
    {
        unregisterVarHandlers( feature, varDesc, feature.getModel().getModelEventManager() );
    }

    /**
     * Each remove call matches one add call in registerVarHandlers, node kind for node kind.
     */
    private void unregisterVarHandlers( SolverFeature feature, ModelEntityList varDesc,
            ModelEventManager eventMgr )
    {
        eventMgr.removePropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.FIELD.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(), false );
        eventMgr.removePropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.CONTROLFIELD.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(), false );
        eventMgr.removePropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.STATE.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(), false );
        eventMgr.removePropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.CONTROLSTATE.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(), false );
    }

    /**
     * Same registration as in addEventHandlers, but taking the event manager from the feature's
     * model instead of a parameter.
     */
    public void addVarHandlers( SolverFeature feature, ModelEntityList varDesc )
    {
        registerVarHandlers( feature, varDesc, feature.getModel().getModelEventManager() );
    }

    /**
     * Registers one "comp" property listener for each of four variable node kinds: field, control
     * field, state and control state. Each listener delivers to ComponentsListHandler with this
     * feature as target.
     */
    private void registerVarHandlers( SolverFeature feature, ModelEntityList varDesc,
            ModelEventManager eventMgr )
    {
        eventMgr.addPropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.FIELD.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(),
                false );
        eventMgr.addPropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.CONTROLFIELD.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(),
                false );
        eventMgr.addPropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.STATE.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(),
                false );
        eventMgr.addPropertyEventHandler( varDesc, PROPERTY_EVENT_TYPES.PROPERTY,
                ID.CONTROLSTATE.getPrimaryName(), "comp", feature,
                ComponentsListHandler.getInstance().getEvent().toString(),
                false );
    }

    /**
     * Empty hook called at the end of addEventHandlers; override it to register extra handlers.
     */
    protected void addSubEventHandlers( ModelEventManager eventMgr,
            SolverSequence solseq,
            SolverFeature feature )
    {}

    @Override
    public void getProps( SolverRunState runState )
    {
        NativePropBuilder myprops = runState.getPrimaryResult();

        ArrayList<NativePropBuilder> aIterGrp;
        NativeArgs segPrp;

        // Makes sure "seggrps" exists before its groups are read; the existing groups are copied
        // into a growable list so this step's group can follow them.
        myprops.ensureProp( "seggrps", false );
        aIterGrp = new ArrayList<NativePropBuilder>( Arrays.asList( myprops.getGroups( "seggrps" ) ) );
        segPrp = new NativeArgs();

        // "all" recomputes the components from "segvar" now, "manual" sends the stored "segcomp"
        // list, and any other value throws Internal_error.
        if ( feature.getString( "segvarspec" ).equals( "all" ) )
            segPrp.setStrings( "segcomp", getComp( feature ).toStringArray() );
        else if ( feature.getString( "segvarspec" ).equals( "manual" ) )
            segPrp.setStrings( "segcomp", feature.getStringArray( "segcomp" ) );
        else
            throw new FlException( "Internal_error" );

        ArrayList<String> myprops_list = new ArrayList<String>();
        // The step's own run state has segPrp as primary result and a fresh secondary result, so
        // addSolverProps writes into this step's group rather than into myprops.
        SolverRunState runStateSegment = new SolverRunState( runState );
        runStateSegment.setPrimaryResult( segPrp );
        runStateSegment.setSecondaryResult( new NativeArgs() );

        // This step's group goes after the groups already present: with two earlier steps,
        // "seggrps" ends with three groups.
        aIterGrp.add( segPrp );
        myprops.setGroups( "seggrps",
                aIterGrp.toArray( new NativePropBuilder[0] ) );


        myprops_list.add( "segcomp" );
        myprops_list.add( "segvarspec" );
        myprops_list.add( "segvar" );

        myprops_list.add( "linsolver" );

        // Per-step settings are appended as arrays, one element per call on the same builder: with
        // maxsubiter [10] from an earlier step and 5 here, the array becomes [10, 5].
        appendIntProp( myprops, "maxsubiter" );
        myprops_list.add( "maxsubiter" );
        appendIntProp( myprops, "subiter" );
        myprops_list.add( "subiter" );
        setDoublePropFromFeature( myprops, "subdamp" );
        myprops_list.add( "subdamp" );

        myprops_list.add( "subminstep" );
        myprops_list.add( "subminsteph" );
        myprops_list.add( "subinitstep" );
        myprops_list.add( "subinitsteph" );
        myprops_list.add( "subtermauto" );
        myprops_list.add( "subtermconst" );
        setDoublePropFromFeature( myprops, "subntolfact" );
        myprops_list.add( "subntolfact" );
        setDoublePropFromFeature( myprops, "subrstep" );
        myprops_list.add( "subrstep" );

        myprops_list.add( "subdtech" );

        // subhnlin is "on" exactly when this step's subdtech is "hnlin", and "off" otherwise.
        appendStringProp( myprops, "subhnlin",
                feature.getString( "subdtech" ).equals( "hnlin" ) ? "on"
                        : "off" );

        setStringPropFromFeature( myprops, "subjtech" );
        myprops_list.add( "subjtech" );

        myprops_list.add( "subminsteprecovery" );
        myprops_list.add( "usesubminsteprecovery" );

        if ( feature.getString( "subdtech" ).equals( "hnlin" ) )
        {
            // Nonlinear time stepping is passed on with the auto settings of the sub-steps.
            appendStringProp( myprops, "subdtech", "auto" );
            // Step sizes come from subminsteph and subinitsteph here instead of subminstep and
            // subinitstep.
            appendDoubleProp( myprops, "subminstep", feature.getDouble( "subminsteph" ) );
            appendDoubleProp( myprops, "subinitstep",
                    feature.getDouble( "subinitsteph" ) );
            appendStringProp( myprops, "subterm", feature.getString( "subtermauto" ) );

            setDoublePropFromFeature( myprops, "subminsteprecovery" );
            setStringPropFromFeature( myprops, "usesubminsteprecovery" );
        }
        else
        {
            // Other techniques send subdtech and the plain step sizes as stored on the feature.
            setStringPropFromFeature( myprops, "subdtech" );
            setDoublePropFromFeature( myprops, "subminstep" );
            setDoublePropFromFeature( myprops, "subinitstep" );

            // "auto" keeps the auto termination and the feature's recovery settings; any other
            // technique uses the constant termination and disables recovery with -1 and "off".
            if ( feature.getString( "subdtech" ).equals( "auto" ) )
            {
                appendStringProp( myprops, "subterm", feature.getString( "subtermauto" ) );

                setDoublePropFromFeature( myprops, "subminsteprecovery" );
                setStringPropFromFeature( myprops, "usesubminsteprecovery" );
            }
            else
            {
                appendStringProp( myprops, "subterm", feature.getString( "subtermconst" ) );
                appendDoubleProp( myprops, "subminsteprecovery", -1 );
                appendStringProp( myprops, "usesubminsteprecovery", "off" );
            }
        }

        // The subclass's contributions land in this step's group through runStateSegment, not in
        // myprops.
        addSolverProps( sequence, feature, runStateSegment );

        // The listed names are left out when the feature's property set is copied; the appended
        // arrays above are written separately.
        propSet.toProp( myprops, myprops_list );
    }

    /**
     * Subclasses write their solver-specific settings into runState's primary result, which
     * getProps sets to the step's group.
     */
    protected abstract void addSolverProps( SolverSequence solseq, SolverFeature feature,
            SolverRunState runState );

    /**
     * Appends the feature's own string value for key.
     */
    private void setStringPropFromFeature( NativePropBuilder protoNP,
            String key )
    {
        appendStringProp( protoNP, key, feature.getString( key ) );
    }

    /**
     * Appends val after the strings already stored under key, so each call adds exactly one entry.
     */
    private void appendStringProp( NativePropBuilder protoNP, String key, String val )
    {
        protoNP.ensureProp( key, false );

        FlStringList aSubStep = new FlStringList( protoNP.getStrings( key ) );
        aSubStep.append( val );
        protoNP.setStrings( key, aSubStep.toStringArray() );
    }

    /**
     * Appends the feature's own double value for key.
     */
    private void setDoublePropFromFeature( NativePropBuilder protoNP,
            String key )
    {
        appendDoubleProp( protoNP, key, feature.getDouble( key ) );
    }

    /**
     * Same growth as appendStringProp for doubles: [1.0e-3] with val 1.0e-5 becomes [1.0e-3,
     * 1.0e-5].
     */
    private void appendDoubleProp( NativePropBuilder protoNP, String key, double val )
    {
        protoNP.ensureProp( key, false );

        double[] curSubStep = protoNP.getDoubles( key );
        double[] newSubStep = new double[curSubStep.length + 1];
        System.arraycopy( curSubStep, 0, newSubStep, 0, curSubStep.length );
        newSubStep[newSubStep.length - 1] = val;
        protoNP.setDoubles( key, newSubStep );
    }

    /**
     * Integer variant that reads its value from the feature's property of the same key.
     */
    private void appendIntProp( NativePropBuilder protoNP, String key )
    {
        protoNP.ensureProp( key, false );

        int[] curSubStep = protoNP.getInts( key );
        int[] newSubStep = new int[curSubStep.length + 1];
        System.arraycopy( curSubStep, 0, newSubStep, 0, curSubStep.length );
        newSubStep[newSubStep.length - 1] = feature.getInt( key );
        protoNP.setInts( key, newSubStep );
    }
}
