/*
 * Offers as reference targets the multigrid levels of the most recent active study-step feature
 * that comes before this feature in its enclosing solver sequence. The constructor locates the
 * sequence's feature list and the ancestor that sits directly in it. findStudyStep walks the
 * sequence contents up to that ancestor, and multigridLevelsOf turns the step into a level list.
 * updateEntityList rebinds the property to that list and moves a property-event handler onto the
 * step, so later edits to the step trigger a feature update.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.MultigridLevelList;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.StudyList;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ReferenceArrayPropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

/*References the multigrid levels of the last active study step before this feature*/
public class MultigridLevelCheck extends ReferenceArrayPropCheck{
	/**
	 * Feature list of the enclosing sequence; it is null when no sequence encloses the feature.
	 */
	private SolverFeatureList featureList;
	/**
	 * The feature itself, or its ancestor that is a direct member of featureList; findStudyStep
	 * uses it as the stop point.
	 */
	private PropFeature selfFeature;
	private PropFeature studyStepHandlerFeature;
	private boolean handlerAttached = false;
	
	public MultigridLevelCheck(PropFeature f) {
		super(f, null);
		PrimitiveModelEntity mme = f.getContainer();
		if (mme == null)
			throw new FlException("Internal_error");
		// Nested features climb the container chain until the grandparent is a SolverSequence, so
		// selfFeature becomes the top-level feature that holds this one.
		if (!(mme.getContainer() instanceof SolverSequence)) {	
			boolean found = false;
			while (mme.getContainer().getContainer() != null) {
				if (mme.getContainer().getContainer() instanceof SolverSequence) {
					found = true;
					break;
				}
				mme = mme.getContainer();	
			}			
			// With no enclosing sequence, featureList stays null and findStudyStep finds no step.
			if (!found) 
				return;
			else {
	    		featureList = ((SolverSequence) mme.getContainer().getContainer()).getFeature();
				selfFeature = (PropFeature)mme;
			}

		} else {
    		featureList = ((SolverSequence) mme.getContainer()).getFeature();
    		selfFeature = f;
    	}
	}
	
	public String[] describeValid() {
		return new String[] {"A reference to the Analysis Multigrid Level names."};
	}
	
	/**
	 * The default selects every level currently offered.
	 */
	public String[] getDefaultValue() {
		return getAllowedValues();
	}
	
	public String[] getAllowedValues() {
    	FlStringList list = new FlStringList();
    	MultigridLevelList mgl = multigridLevels();					    	 
    	if (mgl != null)
    		for (Iterator<PropFeature> i = mgl.iterator(); i.hasNext(); )
    			list.add(i.next().tag());
		return list.toArray();
	}
	
	public void updateEntityList(PropFeature feat, Property property) {
		ModelEventManager emgr = feat.getModel().getModelEventManager();
		// The old handler must be removed while studyStepHandlerFeature still names the step it
		// was added to, which is before that field is reassigned below.
		if (handlerAttached)
			emgr.removePropertyEventHandler(studyStepHandlerFeature, PROPERTY_EVENT_TYPES.ANYPROPERTY, feat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
		changeEntityList(property, multigridLevels());		
		studyStepHandlerFeature = findStudyStep();
		if (studyStepHandlerFeature != null) {
			emgr.addPropertyEventHandler(studyStepHandlerFeature, PROPERTY_EVENT_TYPES.ANYPROPERTY, feat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
			handlerAttached = true;
		} else
			handlerAttached = false;
	}
	
	private MultigridLevelList multigridLevels() {
		return multigridLevelsOf(findStudyStep());
	}
	
	@SuppressWarnings("unchecked")
	private SolverFeature findStudyStep() {
		if (featureList == null)
			return null;
		@SuppressWarnings("rawtypes")
		TreeIterator iter = featureList.eAllContents();
		int selfNum = 0;
		// selfNum becomes the position of selfFeature in the depth-first contents. If selfFeature
		// is absent, the count covers all contents and the whole sequence is searched.
		while (iter.hasNext() && !((EObject)iter.next()).equals(selfFeature))
			selfNum++;
		iter = featureList.eAllContents();
		int nVisited = 0;
		SolverFeature res  = ModelFactory.eINSTANCE.createSolverFeature();
		boolean found = false;
		// The last match wins: with contents [stepA, solve, stepB, self] and both steps active,
		// selfNum is 3, the loop visits stepA, solve and stepB, and stepB is returned.
		while (iter.hasNext() && nVisited < selfNum) {
			nVisited++;
			EObject next = (EObject)iter.next();
			if (next instanceof SolverFeature) {	
				SolverFeature nextSF = (SolverFeature)next;
				if (nextSF.isActiveFlag() && nextSF.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
					found = true;
					res = nextSF;
				}
			}
		}
		return found ? res : null;
	}	
	
	private MultigridLevelList multigridLevelsOf(PropFeature stepFeature) {
		MultigridLevelList mgl = null;
		if (stepFeature != null) {
			// A step that references a study feature uses that feature's levels. Otherwise the
			// levels come from feature mgstat of the study tagged mgmcases when that study exists,
			// and are null when it does not.
			EObject ref = stepFeature.getReference("studystep");
			if (ref instanceof StudyFeature) {
				mgl = ((StudyFeature)ref).getMglevel();
			} else {
				StudyList studies = stepFeature.getModel().study();
				boolean has_mgstudy = false;
				for (Iterator<Study> i = studies.iterator(); i.hasNext(); ) {
					Study study = i.next();
					if (study.tag().equals("mgmcases")) {
						has_mgstudy = true;
						break;
					}
				}
				if (has_mgstudy) {
					mgl = stepFeature.getModel().study("mgmcases").feature("mgstat").getMglevel();					
				}				
			}			
		}
		return mgl;
	}

	public List<ModelEntity> getAllowedEntities() {
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<ModelEntity> resolveEntities(String[] tags) {
		MultigridLevelList feats = multigridLevels();
		FlStringList tagsList = new FlStringList(tags);	
		List<ModelEntity> ret = new ArrayList<ModelEntity>();
		if (feats != null) {
			for (Iterator<PropFeature> i = feats.iterator(); i.hasNext(); ) {
				PropFeature feature = i.next();
				// Tags with no matching level are dropped silently, and the result follows level
				// order rather than the order of the tags.
				if (tagsList.contains(feature.tag()))
					ret.add(feature);			
			}
			return ret;
		} else
			return ret;
	}
	
	@Override
	public boolean autoAddNewEntities() {
		return true;
	}

	@Override
	public boolean autoUpdateKey() {
		return true;
	}
}
