/*
 * Node for a previous-solution attribute. Its one property group registers a variables array
 * "prevcomp" and a "linsolver" reference restricted to linear-solver attributes. getProps writes
 * the comp entries of the referenced variables before copying the other properties.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.NativeStruct;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.FeatureReferenceCheck;
import com.zentaria.util.classes.FlStringList;

import java.util.Arrays;
import java.util.List;

public class SolverPreviousSolution extends SolverStandardAttributeNode {

	public SolverPreviousSolution(String propName)
	{
		super(propName,  new AbstractSolverProps[] {
				PreviousSolutionSettings.getInstance()
		});
	}

	@Override
	public void getProps(SolverRunState runState)
	{
		NativeStruct solverProps = runState.getPrimaryResult();

		// Each referenced variable feature contributes its comp entries in reference order.
		List vars = feature.getReferenceArray("prevcomp");
		FlStringList varGroups = new FlStringList();
		for (SolverFeature var : (List<SolverFeature>) vars) {
			FlStringList vars2 = new FlStringList(var.getStringArray("comp"));
			varGroups.add(vars2.toArray());
		}
		// prevcomp is written only when at least one entry was collected, so an empty selection
		// leaves it absent from the result.
		if (varGroups.size() > 0)
			solverProps.put("prevcomp", varGroups.toArray());
			
		// Copies every registered property except the two built above.
		propSet.toProp(solverProps, Arrays.asList("linsolver", "prevcomp"));
	}

	public String getDescription() {
		return "Previous_solution";
	}

	//////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Previous solution sub-tab
		 */
		private static class PreviousSolutionSettings extends AbstractSolverProps {
			/**
			 * One shared instance serves all such nodes, so addProps derives the linear-solver
			 * list from sfeat on every call.
			 */
			private static PreviousSolutionSettings instance = new PreviousSolutionSettings();

			public static PreviousSolutionSettings getInstance() {
				return instance;
			}

			@Override
			protected void addProps(PropertyRegistry solverProps, PropFeature sfeat) {
				solverProps.registerProp(SolverProperties.variablesArrayProperty("prevcomp", sfeat, false));

				// The linear solvers are looked up in the list that holds the parent feature
				PropFeatureList parentList = (PropFeatureList) sfeat.getContainer();
				// Walks from sfeat's own list to that list's owning feature, then to the list
				// holding that feature.
				PropFeatureList linList = (PropFeatureList) parentList.getFeature().getContainer();

				// The check is built from the linear attribute names and linList, and it backs the
				// linsolver reference property registered next.
				final FeatureReferenceCheck linRefCheck  = new FeatureReferenceCheck(sfeat, SolverOperationID.listAttributeLinNames(), linList);
				solverProps.registerProp(new ReferenceProperty("linsolver", "Linear_solver", linRefCheck));
			}

			private PreviousSolutionSettings() {
				super("previoussolution", "Previous_solution");
			}
		}
}
