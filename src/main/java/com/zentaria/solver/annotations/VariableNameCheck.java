/*
 * Validates a property that names a field variable, drawn from the variables feature that most
 * recently precedes the owning feature in its solver sequence. getVariableList finds that list
 * afresh on each call. Resolution, allowed values, removal handling and entity-list updates all go
 * through it.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.util.classes.FlStringList;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

public class VariableNameCheck extends ReferencePropCheck {
	private PropFeature feature;
	
	public VariableNameCheck(PropFeature feat) {
		super(feat, getVariableList(feat));
		this.feature = feat;
	}
	
	/**
	 * The method is static because the constructor needs the list before this.feature is assigned.
	 * It climbs containers to the enclosing SolverSequence, then scans that sequence's features up
	 * to and including the one with the owner's tag, keeping the last VARS feature it sees. For
	 * example, [vars1, solve, vars2, owner] yields the child features of vars2. If no sequence or
	 * no earlier VARS feature exists, the result is null.
	 */
	@SuppressWarnings("unchecked")
	public static ModelEntityList<?> getVariableList(PropFeature feature) {
		ModelEntityList<?> variablesList = null;
		SolverFeature varsFeature = null;
		EObject container = feature.eContainer();
		while (container != null && !(container instanceof SolverSequence)) {
			container = container.eContainer();
		}
		if (container != null) {
			for (Iterator<PropFeature> i = ((SolverSequence)container).feature().iterator(); i.hasNext(); ) {
				PropFeature pf = i.next();
				if (pf.getOperation().getID().equals(SolverOperationID.ID.VARS.getPrimaryName())) {
					varsFeature = (SolverFeature)pf;
				}
				if (pf.tag().equals(feature.tag())) {
					break;
				}				
			}			
			if (varsFeature != null)
				variablesList = varsFeature.getFeature();
		}
		return variablesList;
	}
	
	public ModelEntity resolveEntity(String tag) {
		if (tag != null) {
			PropFeatureList variablesList = (PropFeatureList)getVariableList(this.feature);
			if (variablesList != null)
				return variablesList.get(tag);
			else
				return null;
		} else {
			return null;
		}
	}
	
	public String[] describeValid() {
		return new String[] {"A reference to the field names"};
	}
	
	public String[] getAllowedValues() {
		FlStringList list = new FlStringList();
		PropFeatureList variablesList = (PropFeatureList)getVariableList(this.feature);		
		if (variablesList != null)
			for (Iterator<PropFeature> it = variablesList.iterator(); it.hasNext(); ) {
				PropFeature feat = it.next();
				// Only variables whose operation id is one of the field-only state names are
				// offered.
				for (String stateName : SolverOperationID.fieldOnlyStateNames) {
					if (feat.getOperationID().equals(stateName)){
						list.add(feat.tag());
					}							
				}
			}
		return list.toArray();
	}
	
	public void handleRemove(PropFeature feature, String propName) {
		String[] allowed = getAllowedValues();
		// When no field variable remains, the property is cleared to null.
		if (allowed != null && allowed.length > 0)
			feature.set(propName, allowed[0]);
		else 
			feature.set(propName, (String)null);
	}
	
	public void updateEntityList(PropFeature feature, Property property) {
		changeEntityList(property, getVariableList(feature));
	}
	
	public boolean isInCurrentModel() {
		// Returns true only for a feature that is inside a model that is not a save point.
		if (feature.isInModel() && !feature.getModel().isSavePoint()) {
			return true;
		} else {
			return false;
		}
	}			
}
