/*
 * Restricts a string property to the component names of a solver feature, but only after
 * activate() is called. Until then every value passes and no values are offered. Once active, the
 * allowed names come from the feature's solver operation, and both single-value and array
 * validation check membership in that list.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.nativeutil.properties.StringPropCheck;
import com.zentaria.solver.SolverOperation;
import com.zentaria.util.classes.FlStringList;

/*Checks names of variable components of a solver feature once activated*/
public class ComponentNameCheck extends StringPropCheck {
	private PropFeature feature;
	private boolean	active;
	public ComponentNameCheck(PropFeature feature) {
		this.feature = feature;
	}
	
	/**
	 * This is a one-way switch: no method of this class clears active, so validation stays on for
	 * the rest of this check's life.
	 */
	public void activate() {
		this.active = true;
	}
	
	@Override
	public boolean isValid(String value) {
		if (this.active)
			return new FlStringList(getAllowedValues()).contains(value) ? true : false;
		return true;
	}
	
	public boolean isValid(String[] values) {
		if (this.active) {
			FlStringList compList = new FlStringList(getAllowedValues());
			// An empty array passes, since the loop has nothing to reject.
			for (int i = 0; i < values.length; i++)
				if (!compList.contains(values[i]))
					return false;
			return true;
		}
		return true;
	}
	
	public String[] describeValid() {
		return new String[] {"Variable component names"};
	}

	@Override
	public String[] getAllowedValues() {
		// Features that are not SolverFeature instances get an empty list, so an active check then
		// rejects every name.
		if (this.active && this.feature instanceof SolverFeature)
			return ((SolverOperation)this.feature.getOperation()).getComp(feature).toArray();
		return new String[] {};
	}
	
	public String[] getDescriptions() {
		FlStringList compList = new FlStringList(getAllowedValues());
		String[] compArray = new String[compList.size()];
		for ( int i=0; i<compArray.length; i++ )
			compArray[i] = "#"+compList.get(i);
		return compArray;
	}
}
