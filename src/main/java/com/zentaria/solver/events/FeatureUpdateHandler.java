package com.zentaria.solver.events;

import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.annotations.MultigridLevelCheck;
import com.zentaria.solver.annotations.SolverFeatureArrayCheck;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.annotations.VariableNameCheck;
import com.zentaria.solver.solution.SolverSegStepBase;
import com.zentaria.solver.solution.SolverTimeBase;
import com.zentaria.util.methods.ArrayMethods;

/**
 * Updates solver features when a feature they refer to changes.
 */
public class FeatureUpdateHandler extends SolverEventHandler
{
    /**
     * Single shared handler; the static running guard is shared by every instance.
     */
    private static SolverEventHandler instance = new FeatureUpdateHandler();
    
    // Ensures that second call to updateFeature does nothing.
    private static boolean running = false;
    
    public FeatureUpdateHandler()
    {
        super( SolverEvent.UPDATE_FEATURE_LIST );
    }
    
    public static SolverEventHandler getInstance()
    {
        return instance;
    }
    
    @Override
    public void onModelEntityEvent( SolverSequence seq, PropFeature prop, ModelEntityEvent evt )
    {
        // Entity, list and property events all end in updateFeature with the event's object as the
        // changed feature.
        handleEntityChange( (SolverFeature)prop, evt );
    }
    
    @Override
    public void onModelEntityListEvent( SolverSequence seq, PropFeature prop, ModelEntityListEvent evt )
    {
        handleListChange( (SolverFeature)prop, evt );
    }
    
    @Override
    public void onPropertyEvent( SolverSequence seq, PropFeature prop, PropertyEvent evt )
    {
        handlePropertyChange( (SolverFeature)prop, evt );
    }
    
    private void handleListChange( SolverFeature solverFeature, ModelEntityListEvent evt )
    {
        SolverFeature changed = (SolverFeature)evt.getObject();
        updateFeature( solverFeature, changed );
    }
    
    private void handleEntityChange( SolverFeature solverFeature, ModelEntityEvent evt )
    {
        SolverFeature changed = (SolverFeature)evt.getObject();
        updateFeature( solverFeature, changed );
    }
    
    private void handlePropertyChange( SolverFeature solverFeature, PropertyEvent evt )
    {
        String propName = evt.getPropName();
        
        // Only study and studystep edits are passed on; changes to other properties are ignored.
        if( propName.equals( "study" ) || propName.equals( "studystep" ) )
        {
            SolverFeature changed = (SolverFeature)evt.getObject();
            updateFeature( solverFeature, changed );
        }
    }
    
    /**
     * If a feature changes, update the feature that refers to it.
     * 
     * @param feature The feature to update.
     * @param solverFeatureChanged A feature that has changed.
     */
    public static void updateFeature( SolverFeature feature, SolverFeature solverFeatureChanged )
    {
        // Ensure that double-triggering does nothing.
        if( !running && ( solverFeatureChanged != null ) )
        {
            PrimitiveModelEntity feat = feature;
            // Find the outermost solver feature
            while( ( feat.getContainer() != null ) && ( feat.getContainer().getContainer() instanceof SolverFeature ) )
                feat = feat.getContainer().getContainer();
            
            SolverFeature rootFeature = (SolverFeature)feat;
            
            // If the state key was not changed before, save it again after
            // the updates so that they do not mark the model as changed.
            boolean keepChanged = rootFeature.isStateKeyChanged();
            try
            {
                running = true;
                
                // Update features that refer to SOLVARLIST
                if( ( feature.getOperationID().equals( SolverOperationID.ID.TIME.getPrimaryName() ) || feature.getOperationID().equals( SolverOperationID.ID.MODAL.getPrimaryName() ) )
                        && solverFeatureChanged.getOperationID().equals( SolverOperationID.ID.VARS.getPrimaryName() ) )
                {
                    Property fieldProp = feature.getOperation().getPropSet().getFromAllProperty( "fieldselection" );
                    ( (VariableNameCheck)fieldProp.getCheck() ).updateEntityList( feature, fieldProp );
                }
                
                // Update features that refer to SOLVARLIST
                if( ( feature.getOperationID().equals( SolverOperationID.ID.SEGST.getPrimaryName() ) || feature.getOperationID().equals( SolverOperationID.ID.LUMPEDST.getPrimaryName() ) )
                        && solverFeatureChanged.getOperationID().equals( SolverOperationID.ID.VARS.getPrimaryName() ) )
                {
                    Property fieldProp = feature.getOperation().getPropSet().getFromAllProperty( "segvar" );
                    // The current segvar selection is read before the entity list is rebuilt and
                    // then written back, as far as the new list still holds it, since applying the
                    // new list could otherwise lose it.
                    String[] currentValues = feature.getStringArray( "segvar" );
                    SolverFeatureArrayCheck check = (SolverFeatureArrayCheck)fieldProp.getCheck();
                    // Remove old entity list listeners
                    ( (SolverSegStepBase)feature.getOperation() ).removeVarHandlers( feature, check.resolveEntityList() );
                    // Update entity lists
                    SolverFeatureList solvars = SolverProperties.findVariablesFeatureList( feature );
                    check.applyEntityList( solvars, fieldProp );
                    // Activate listener on new entity list
                    ( (SolverSegStepBase)feature.getOperation() ).addVarHandlers( feature, solvars );
                    // Restore the previous selection
                    feature.set( "segvar", ArrayMethods.intersect( currentValues, check.getAllowedValues() ) );
                }
                
                // Update features that refer to studies
                if( solverFeatureChanged.getOperationID().equals( SolverOperationID.ID.STUDYSTEP.getPrimaryName() ) )
                {
                    boolean hasClockReference = ( ( feature.getOperation() instanceof SolverTimeBase ) || SolverOperationID.ID.VARS.getPrimaryName().equals( feature.getOperationID() )
                            || SolverOperationID.ID.PARAM.getPrimaryName().equals( feature.getOperationID() ) || SolverOperationID.ID.MODAL.getPrimaryName().equals( feature.getOperationID() )
                            || SolverOperationID.ID.EIG.getPrimaryName().equals( feature.getOperationID() )
                            || SolverOperationID.ID.STAT.getPrimaryName().equals( feature.getOperationID() ) || SolverOperationID.ID.STATATTRIB.getPrimaryName().equals( feature.getOperationID() ) );
                    
                    if( hasClockReference )
                    {
                        // The control value is read before onPropertyChanged runs, because that
                        // call may change it.
                        boolean useUserTimes = "user".equals( feature.getString( "control" ) );
                        
                        PropertyHandle propHandle = (PropertyHandle)feature.getOperation().getPropSet().getFromAllProperty( "control" );
                        StudyStepReference check = (StudyStepReference)propHandle.getExternalCheck();
                        check.onPropertyChanged( feature, propHandle );
                        
                        // If the control was not set to 'user' before the update,
                        // also remove the handler on the control property
                        if( !useUserTimes )
                            check.handleRemove( feature, propHandle.getName() );
                    }
                }
                
                // Update features that refer to studies
                if( feature.getOperationID().equals( SolverOperationID.ID.MG.getPrimaryName() ) && solverFeatureChanged.getOperationID().equals( SolverOperationID.ID.STUDYSTEP.getPrimaryName() ) )
                {
                    Property fieldProp = feature.getOperation().getPropSet().getFromAllProperty( "mcaseuse" );
                    MultigridLevelCheck check = (MultigridLevelCheck)fieldProp.getCheck();
                    check.updateEntityList( feature, fieldProp );
                    // Both multigrid case properties are reset to every value their refreshed
                    // check allows.
                    feature.set( "mcaseuse", check.getAllowedValues() );
                    
                    fieldProp = feature.getOperation().getPropSet().getFromAllProperty( "mcaseassem" );
                    check = (MultigridLevelCheck)fieldProp.getCheck();
                    check.updateEntityList( feature, fieldProp );
                    feature.set( "mcaseassem", check.getAllowedValues() );
                }
            }
            finally
            {
                // The state key is saved only when it was unchanged on entry; this runs in
                // finally, so it happens even if an update throws.
                if( !keepChanged )
                    rootFeature.saveStateKey();
                
                running = false;
            }
        }
    }
}
