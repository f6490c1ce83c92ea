/*
 * A property check for a reference to a study step inside a solver sequence. It finds the nearest
 * active study-step feature that comes before the owning feature in its SolverSequence. It follows
 * that feature's "studystep" reference to a StudyFeature and uses the StudyFeature's container
 * list for lookups and allowed values. onPropertyChanged re-resolves that list and moves a
 * property event handler onto the study step it currently finds; boundFeature and handlerAttached
 * record where that handler sits. Allowed values are filtered by solver type names, and
 * getDescriptions numbers the entries as steps.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.analysis.StudyFeatureID;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.StudyFeatureList;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringSplitter;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

public class StudyStepReference extends ReferencePropCheck {

    /**
     * Accepted as a value when there is no entity list or no tag, and written by handleRemove when
     * no allowed value remains.
     */
    private String fallbackValue = null;
    /**
     * When true, findStudyStep ignores features at or after the owning feature; the constructor
     * always sets it to true.
     */
    private boolean stopAtSelf = false;
    /**
     * The study-step feature that currently carries this check's property handler; handlerAttached
     * says whether it must be removed before rebinding.
     */
    private PropFeature boundFeature = null;
    private boolean handlerAttached = false;
    /**
     * Solver type names that the referred study step's operation must match for its value to be
     * allowed; null accepts any type.
     */
    private String[] solverTypeFilter;
    /**
     * Solver type names choosing which StudyFeature entries of the list are added as allowed
     * values; null adds none of them.
     */
    private String[] entityTypeFilter;
    

    public StudyStepReference(PropFeature feature, StudyFeatureList entityList, String fallbackValue, String[] solverTypeFilter, String[] entityTypeFilter) {
        super(feature, entityList);

        this.fallbackValue = fallbackValue;
        this.stopAtSelf = true;
        this.solverTypeFilter = solverTypeFilter;
        this.entityTypeFilter = entityTypeFilter;
    }

    /**
     * With a list and a tag, the tag is looked up in the list. A null tag gives null only while
     * fallbackValue is null. Without a list, a null tag or a tag equal to fallbackValue gives
     * null. Every other case throws FlException "Invalid_study"; for example, a list is present,
     * the tag is null and fallbackValue is set.
     */
    public ModelEntity resolveEntity(String entityTag) {
        if (resolveEntityList() != null) {
            if (entityTag != null) {
                return resolveEntityList().get(entityTag);
            } else if (this.fallbackValue == null) {
                return null;
            }
        } else if (entityTag == null || this.fallbackValue != null
                && StringSplitter.equalStrings(entityTag, this.fallbackValue)) {
            return null;
        }
        throw new FlException("Invalid_study");
    }

    public String[] describeValid() {
        return new String[]{"A reference to a study step"};
    }

    public String[] getAllowedValues() {
        return collectAllowed(true);
    }

    /**
     * First adds the string held in the study step's "studystep" property if the referred
     * StudyFeature passes solverTypeFilter. Then, when includeEntities is true and
     * entityTypeFilter is set, it adds the tag of each StudyFeature in the list whose solver type
     * name is in that filter. Duplicates are kept, and the result is empty when there is no list.
     */
    private String[] collectAllowed(boolean includeEntities) {
        FlStringList allowedNames = new FlStringList();
        if (resolveEntityList() != null) {
            PropFeature localStudyStep = findStudyStep();
            if (localStudyStep != null) {
                EObject referredStudyStep = localStudyStep.getReference("studystep");
                if (referredStudyStep instanceof StudyFeature && (this.solverTypeFilter == null || StringSplitter.contains(this.solverTypeFilter, ((IAnalysisOperation)((StudyFeature)referredStudyStep).getOperation()).getSolverType().name()))) {
                    allowedNames.add(localStudyStep.getString("studystep"));
                }
            }
            
            if (includeEntities && this.entityTypeFilter != null) {
                Iterator<ModelEntity> iterator = this.resolveEntityList().iterator();

                while (iterator.hasNext()) {
                    ModelEntity entity = iterator.next();
                    if (entity instanceof StudyFeature && StringSplitter.contains(this.entityTypeFilter, ((IAnalysisOperation) ((StudyFeature) entity).getOperation()).getSolverType().name())) {
                        allowedNames.add(entity.tag());
                    }
                }
            }
        }

        return allowedNames.toArray();
    }

    public void onPropertyChanged(PropFeature source, Property property) {
        ModelEventManager eventManager = source.getModel().getModelEventManager();
        // The old registration is removed before findStudyStep can return a different feature, so
        // no handler stays on a step that is no longer the nearest one.
        if (handlerAttached) {
            eventManager.removePropertyEventHandler(boundFeature, PROPERTY_EVENT_TYPES.ANYPROPERTY, source, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
            handlerAttached = false;
        }

        // Update entityList
        changeEntityList(property, getStudyList());

        boundFeature = findStudyStep();
        if (boundFeature != null) {
            eventManager.addPropertyEventHandler(boundFeature, PROPERTY_EVENT_TYPES.ANYPROPERTY, source, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
            handlerAttached = true;
        }
    }

    private StudyFeatureList getStudyList() {
        PropFeature studyStep = findStudyStep();
        return studyListOf(studyStep);
    }

    /**
     * Climbs two containers at a time from owner until the grandparent is a SolverSequence or the
     * chain ends, then walks up to the sequence itself. It scans the sequence's features in order
     * and keeps the last active STUDYSTEP it sees before reaching the owning feature, so the
     * closest preceding step wins. Example: with [S1, S2, own], it returns S2, or S1 if S2 is
     * inactive.
     */
    private PropFeature findStudyStep() {
        PrimitiveModelEntity thisEntity = owner;
        while (thisEntity != null && thisEntity.getContainer() != null && thisEntity.getContainer().getContainer() != null
                && !(thisEntity.getContainer().getContainer() instanceof SolverSequence)) {
            thisEntity = thisEntity.getContainer().getContainer();
        }
        PropFeature thisFeature = ((PropFeature) thisEntity);
        PrimitiveModelEntity thisSequence = thisFeature.getContainer();
        while (!(thisSequence instanceof SolverSequence)) {
            thisSequence = thisSequence.getContainer();
        }
        SolverSequence thisSolSequence = (SolverSequence) thisSequence;

        PropFeature studyStep = null;
        Iterator<PropFeature> fit = thisSolSequence.feature().iterator();

        while (fit.hasNext()) {
            PropFeature step = fit.next();
            if (stopAtSelf && step.equals(thisFeature)) {
                break;
            }
            if (step.isActive() && step.getOperation().getID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
                studyStep = step;
            }
        }
        return studyStep;
    }

    /**
     * Returns null when there is no study step or its "studystep" reference is not a StudyFeature;
     * otherwise returns that StudyFeature's container.
     */
    private StudyFeatureList studyListOf(PropFeature studyStep) {
        if (studyStep != null) {
            EObject studyStepEntityEObject = studyStep.getReference("studystep");
            StudyFeature studyStepEntity = null;
            if (studyStepEntityEObject instanceof StudyFeature) {
                studyStepEntity = (StudyFeature) studyStepEntityEObject;
                return (StudyFeatureList) (studyStepEntity.getContainer());
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Resets the property to the study step's own value if it passes the filter (entities
     * excluded), otherwise to fallbackValue.
     */
    public void handleRemove(PropFeature source, String propName) {        
        String[] allowedValues = collectAllowed(false);
        if (allowedValues.length > 0) {
            source.set(propName, allowedValues[0]);
        } else {
            source.set(propName, this.fallbackValue);
        }
    }

    /**
     * For each allowed value found in the list, counts the PropFeature entries that are standard
     * steps, up to and including that entity. The first "#" of the description at the same index
     * becomes "#", the localized "Step[study]" text, a space, the count and ": ". Example: in
     * [Stationary, Parametric, Time], Time counts as 2.
     */
    public String[] getDescriptions() {        
        String[] selections = super.getDescriptions();
        String[] allowedValues = getAllowedValues();
        ModelEntityList entityList = resolveEntityList();
        if (entityList != null) {
            for (int i = 0; i < allowedValues.length; i++) {
                ModelEntity entity = null;

                // A failed lookup leaves entity null, so that description stays unchanged.
                try {
                    entity = entityList.get(allowedValues[i]);
                } catch (FlException ex) {
                }

                if (entity != null) {
                    Iterator<ModelEntity> entityIterator = entityList.iterator();
                    int number = 0;
                    ModelEntity currentEntity;

                    while (entityIterator.hasNext()) {
                        currentEntity = entityIterator.next();
                        if (currentEntity instanceof PropFeature && isStandardStep((PropFeature) currentEntity)) {
                            number++;
                        }

                        if (entity.equals(currentEntity)) {
                            break;
                        }
                    }
                    // A count of zero means no standard step precedes or matches, and the
                    // description is not rewritten.
                    if (number > 0) {
                        selections[i] = selections[i].replaceFirst("#",
                                new StringBuilder("#").append(FlLocale.getString("Step[study]", true)).append(" ").append(Integer.toString(number)).append(": ").toString());
                    }
                }
            }
            return selections;
        } else {
            return selections;
        }
    }

    /**
     * Batch, Parametric and ClusterComputing operations are not numbered as steps; every other
     * operation ID is.
     */
    private boolean isStandardStep(PropFeature step) {
        if (!step.getOperationID().equals(StudyFeatureID.Batch.id())
                && !step.getOperationID().equals(StudyFeatureID.Parametric.id())
                && !step.getOperationID().equals(StudyFeatureID.ClusterComputing.id())) {
            return true;
        } else {
            return false;
        }

    }
}
