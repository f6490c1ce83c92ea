/*
 * Gathers properties for a time-parametric solver run. It allows no sub-operations, yet getProps
 * still runs the operation of every child node into the same run state. It then disables parallel
 * work when pworkactive is off. It adds a warning when the parameters depend on geometry, mesh or
 * functions, and finishes with propSet.toProp.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.util.classes.FlStringList;

import java.util.ArrayList;
import java.util.Iterator;

public class SolverTimeParametric extends SolverParametric {

	public SolverTimeParametric(String name) {
		super(name, new AbstractSolverProps[]{
				GeneralSettings.getInstance(),
				DistributeSettings.getInstance()});
	}
	
	@Override
	public String getDescription() {
		return "Time_parametric";
	}
	
	@Override
	public String[] getAllowedSubOperations() {
		return SolverOperationID.noNames;
	}
	
	@Override
	public void getProps(SolverRunState data) {
		
		NativePropBuilder props = data.getPrimaryResult();
		
		// Add sub solver props
		ISolverPropCollector[] col = new ISolverPropCollector[]{data};
		Iterator i = feature.feature().iterator();
		while (i.hasNext()) {
			PropFeature node = (PropFeature) i.next();
			SolverOperation op = (SolverOperation) node.getOperation();
			op.execute(sequence, (SolverFeature)node, col);
		}
			
		ArrayList<String> extra = new ArrayList<String>();
		extra.add("loadparameters");
		extra.add("pworkactive");
		extra.add("solfileblock");
		extra.add("control");

        // When parallel work is turned off, pwork is sent as 0 and added to the extra names.
        if (!feature.getBoolean("pworkactive")) {
            props.setInt("pwork", 0);
            extra.add("pwork");
        }
		
		String[] paramNames = feature.getStringArray("pname");
		if (feature.getModel().isGeometryMeshDependent(paramNames) || 
				feature.getModel().isFunctionDependent(paramNames)) {
			FlStringList warnings = new FlStringList();
			// Warnings already in the builder are copied first, so the new message is appended
			// rather than replacing them.
			if (props.contains("javawarnings")) {
				warnings.addAll(props.getStrings("javawarnings"));
			}
			warnings.add("Parametric_solver_does_not_support_geometry_and_mesh_dependent_parameters");
			props.setStrings("javawarnings", warnings.toArray());
		}
			
		propSet.toProp(props, extra);
	}

}
