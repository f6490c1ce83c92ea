/*
 * Base for preconditioner nodes, writing their properties in one of two layouts. In linsolver mode
 * the prefun value is stored under "linsolver" and the property set goes straight into the primary
 * result. Otherwise prefun is stored under "prefun", and the property set, plus extras chosen by
 * the operation ID, go into a nested "prepar" structure. The four-argument getProps switches the
 * mode for one call only.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativemph.util.PropStruct;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;
import com.zentaria.util.classes.FlStringList;

import java.util.ArrayList;
import java.util.List;

public abstract class SolverPreconditioner extends SolverLinear {

	protected boolean linsolverMode = false;	// If set, the properties go under "linsolver" instead of "prefun" and "prepar"

	public SolverPreconditioner(String propName, AbstractSolverProps[] propRegistries) {
		super(propName, propRegistries);
	}

	/**
	 * Collects the properties with linsolverMode set for the duration of the call.
	 * @param sseq
	 * @param sfeat
	 * @param runState
	 * @param linsolverMode
	 */
	public void getProps(SolverSequence sseq, SolverFeature sfeat, SolverRunState runState, boolean linsolverMode) {
		// The finally block resets the flag even if collection throws, so a failure cannot leave
		// later calls in linsolver layout.
		try {
			this.linsolverMode = linsolverMode;
			getProps(sseq, sfeat, runState);
		} finally {
			this.linsolverMode = false;
		}	
	}

	@Override
	public void getProps (SolverRunState runState) {
		PropStruct solverProps = runState.getPrimaryResult();

		// store the properties in the props structure
		ArrayList<String> propsToUse = getPropNames();
		propsToUse.add("prefun");

		if (linsolverMode) {
			solverProps.putString("linsolver", feature.getString("prefun"));
			propSet.toProp(solverProps, propsToUse);
		} else {
			solverProps.putString("prefun", feature.getString("prefun"));

			PropStruct prePar = new PropStruct();
			propSet.toProp(prePar, propsToUse);


			// Vanka, and SORGauge or SORVector below, gather the comp entries of each referenced
			// variable feature, in reference order, into one string array.
			if (getID().equals("Vanka")) {
				List vankavars = feature.getReferenceArray("vankavars");
				FlStringList varGroups = new FlStringList();
				for (SolverFeature var : (List<SolverFeature>) vankavars) {
					FlStringList vars = new FlStringList(var.getStringArray("comp"));
					varGroups.add(vars.toArray());
				}
				prePar.put("vankavars", varGroups.toArray());
			}

			if ( getID().equals("SORGauge") || getID().equals("SORVector") ) {
				List vars = feature.getReferenceArray("sorvecdof");
				FlStringList varGroups = new FlStringList();
				for (SolverFeature var : (List<SolverFeature>) vars) {
					FlStringList vars2 = new FlStringList(var.getStringArray("comp"));
					varGroups.add(vars2.toArray());
				}
				prePar.put("sorvecdof", varGroups.toArray());
			}

			if (getID().equals("SORLine")) {
				// For a non-mesh algorithm, the first comp of the linevar feature becomes linevar,
				// skipped if comp is empty, and linemethodmatrix is sent as linemethod.
				if (feature.getString("linealgorithm").equals("mesh")) {
					prePar.put("linemethod", feature.getString("linemethod"));
				} else {
					SolverFeature lineVar = (SolverFeature) feature.getReference("linevar");
					FlStringList vars = new FlStringList(lineVar.getStringArray("comp"));
					if (vars.size() > 0)
						prePar.put("linevar", vars.get(0));
					prePar.put("linemethod", feature.getString("linemethodmatrix"));
				}
			}

			// prePar is attached only after all ID-specific entries are in it.
			solverProps.put("prepar", prePar);
		}
	}

}
