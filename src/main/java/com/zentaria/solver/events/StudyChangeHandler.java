/*
 * Keeps a solver feature's "study" and "studystep" references pointing at existing, active
 * entries. List events repair the study tag, activation events repair the step, and property
 * events re-register listeners on the study's step list and recompile multiphysics. Every repair
 * ends in refreshStudyStep, which hands the current step tag to StudyStepSynchronizer. Each
 * handler records whether the state key had already changed on entry, and calls saveStateKey only
 * if it had not.
 */
package com.zentaria.solver.events;

import com.zentaria.core.analysis.StudyStepSource;
import com.zentaria.core.analysis.StudyStepSynchronizer;
import com.zentaria.model.analysis.StudyFeatureID;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;

import java.util.Iterator;

/**
 * Handles study changes for solver features.
 */
public class StudyChangeHandler extends SolverEventHandler {

	/**
	 * Shared instance; its event name is also used as the handler key when listeners are added and
	 * removed at 312 and 317.
	 */
	private static SolverEventHandler instance = new StudyChangeHandler();

	public StudyChangeHandler() {
		super(SolverEvent.STUDY_CHANGE);
	}

	public static SolverEventHandler getInstance() {
		return instance;
	}

	@Override
	public void onModelEntityListEvent(SolverSequence solverSeq,  PropFeature propFeature, ModelEntityListEvent event) {
	       updateStudyReference((SolverFeature)propFeature, event.getList());
	}

    @Override
    public void onModelEntityEvent(SolverSequence solverSeq,  PropFeature propFeature, ModelEntityEvent event) {
        // Read before any set call, so that the sets below cannot change the decision made at 266.
        boolean stateKeyChanged = propFeature.isStateKeyChanged();
        StudyFeature studyStepFeature = (StudyFeature) propFeature.getReference("studystep");
        // Make sure study step reference is set to some activated study step.
        if (studyStepFeature == null || !studyStepFeature.isActiveFlag()) {
            // Runs only when there is no step reference or the referenced step is inactive. In
            // that case the first active step that is not a Batch, ClusterComputing or Parametric
            // step is chosen.
            boolean foundStudyStep = false;
            PropFeatureList currentStudy = (PropFeatureList) event.getList();
            for (Iterator it = currentStudy.iterator(); it.hasNext();) {
                PropFeature activatedStudyStep = (PropFeature) it.next();
                String seriesType = activatedStudyStep.getOperation().getID();
                // Example: in a list holding an active Parametric step followed by an active
                // ordinary step, the first is skipped for its type and the second is chosen.
                if (activatedStudyStep.isActiveFlag() && !StudyFeatureID.Batch.id().equals(seriesType)
                        && !StudyFeatureID.ClusterComputing.id().equals(seriesType)
                        && !StudyFeatureID.Parametric.id().equals(seriesType)) {
                    foundStudyStep = true;
                    propFeature.set("studystep", activatedStudyStep.tag());

                    refreshStudyStep(propFeature);
                    break;
                }
            }
            // If no step qualifies, the reference is cleared to null and synchronization still
            // runs, with a null name.
            if (!foundStudyStep) {
                propFeature.set("studystep", (String) null);

                refreshStudyStep(propFeature);
            }
        }
        if (!stateKeyChanged) {
            propFeature.saveStateKey();
        }
    }

    @Override
    public void onPropertyEvent(SolverSequence solverSeq,  PropFeature propFeature, PropertyEvent event) {
        handleStudyPropertyChange((SolverFeature)propFeature, event);
    }

        private void updateStudyReference(SolverFeature propObj, ModelEntityList<Study> studyList) {
        boolean stateKeyChanged = propObj.isStateKeyChanged();
        boolean foundStudy = false;
        String currentStudyTag = propObj.getString("study");
        // Looks for the stored study tag among the listed studies. If the tag is not found, the
        // first active study is used instead.
        for (Study st : studyList) {
            if (st.tag().equals(currentStudyTag)) {
                foundStudy = true;
                break;
            }
        }
        // When the stored study is gone and no study is active, "study" keeps its old tag and no
        // refresh happens.
        if (!foundStudy) {
            for (Iterator it = studyList.iterator(); it.hasNext();) {
                ModelEntity studyObject =(ModelEntity) it.next();
                if (studyObject.isActiveFlag()) {
                    propObj.set("study", studyObject.tag());

                    refreshStudyStep(propObj);
                    break;
                }
            }
        } else {
            // The tag is still valid, so the same value is written back.
            propObj.set("study", currentStudyTag);
        }
        // update the state key so this code is not repeated next time
        if (!stateKeyChanged) {
            propObj.saveStateKey();
        }
    }
    private void handleStudyPropertyChange(SolverFeature propObj, PropertyEvent event) {
        boolean stateKeyChanged = propObj.isStateKeyChanged();
            // Only PROPERTY events for "study" or "studystep" are handled; any other event only
            // reaches the state-key step.
            if (event.getEventType().equals(PROPERTY_EVENT_TYPES.PROPERTY)) {
                if (event.getPropName().equals("study")) {
                    if (event.getNewValue() instanceof Study) {
                        Study newStudy = (Study) event.getNewValue();
                        Study oldStudy = (Study) event.getOldValue();
                        // Moves the ACTIVE listener from the old study's step list to the new one,
                        // so that step activation changes in the selected study reach
                        // onModelEntityEvent for this feature.
                        if (oldStudy != null) {
                            event.getEventManager().removeEntityEventHandler((ModelEntityList) oldStudy.getFeature(),
                                    ENTITY_EVENT_TYPES.ACTIVE, propObj, getInstance().getEvent().toString(), false);

                        }
                        if (newStudy != null) {
                            event.getEventManager().addEntityEventHandler((ModelEntityList) newStudy.getFeature(),
                                    ENTITY_EVENT_TYPES.ACTIVE, propObj, getInstance().getEvent().toString(), false);
                        }
                        // Points the "studystep" property's allowed entries at the new study's
                        // steps before a step is chosen from them.
                        setStudyEntityList(propObj, newStudy);
                        boolean foundStudyStep = false;
                        // newStudy is non-null here because the instanceof check passed. The same
                        // step rule as at 250 applies.
                        for (Iterator it = newStudy.getFeature().iterator(); it.hasNext();) {
                            PropFeature activatedStudyStep = (PropFeature) it.next();
                            String seriesType = activatedStudyStep.getOperation().getID();
                            if (activatedStudyStep.isActiveFlag() && !StudyFeatureID.Batch.id().equals(seriesType)
                                    && !StudyFeatureID.ClusterComputing.id().equals(seriesType)
                                    && !StudyFeatureID.Parametric.id().equals(seriesType)) {
                                foundStudyStep = true;
                                propObj.set("studystep", activatedStudyStep.tag());
                                refreshStudyStep(propObj);
                                break;
                            }
                        }
                        if (!foundStudyStep) {
                            propObj.set("studystep", (String) null);
                            refreshStudyStep(propObj);
                        }
                    }
                } else if (event.getPropName().equals("studystep")) {
                    String studyTag = propObj.getString("study");
                    String studyStepTag = propObj.getString("studystep");
                    try {
                        // Both tags form a path such as "std1/step1". If either tag is null, null
                        // is passed instead.
                        if (studyTag != null && studyStepTag != null) {
                            propObj.getModel().multiphysics(studyTag + "/" + studyStepTag, true);
                        } else {
                            propObj.getModel().multiphysics(null, true);
                        }
                    } catch (MultiphysicsException mpe) {
                        // Rethrown unchanged, without the appended message.
                        throw mpe;
                    } catch (FlException fle) {
                        // Other FlExceptions keep their own message and get the compilation error
                        // key appended.
                        fle.appendMessage("Error_in_multiphysics_compilation");
                        throw fle;
                    } catch (Throwable thr) {
                        // Any other Throwable, including Errors, is wrapped in an FlException with
                        // the same key.
                        throw new FlException("Error_in_multiphysics_compilation", thr);
                    }
                    // Reached only if the compilation did not throw.
                    refreshStudyStep(propObj);
                }
            }
        // update the state key so this code is not repeated next time
        if (!stateKeyChanged) {
            propObj.saveStateKey();
        }
    }

        public static void setStudyEntityList(SolverFeature
                solverFeature, Study study) {

        // getValidProperty is expected to return the "studystep" property. Its check must be a
        // StudyStepSource, or the cast fails.
        Property studyStepProperty = solverFeature.
            getOperation().getPropSet().
            getValidProperty("studystep");
        StudyStepSource check = (StudyStepSource) (studyStepProperty.
            getCheck());
        // A null study sets the allowed entity list to null.
        if (study != null) {
            check.changeEntityList(studyStepProperty,
                                   (ModelEntityList) study.getFeature());
        } else {
            check.changeEntityList(studyStepProperty, null);
        }

    }

        public static void refreshStudyStep(PropFeature propObj) {
        updateStudyStep(propObj,propObj.getString("studystep"));
    }

        /**
         * Passes the tag, which may be null, to StudyStepSynchronizer.synchronize.
         */
        public static void updateStudyStep(PropFeature feature, String studyStepName) {
        StudyStepSynchronizer.synchronize(feature, studyStepName);
    }

}
