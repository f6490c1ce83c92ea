// Stand-in for the host program's study plug-in: it supplies the operations of study steps
// (Stationary, Transient, Eigenfrequency, ...) with the few settings that solver nodes copy
// from the step they are controlled by.
package com.zentaria.study;

import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.StringProp;

public class StudyStepProvider implements IOperationProvider {

    @Override
    public String[] getAllowedSequenceOperations(final OperationType opType, final PropFeatureList parent) {
        return opType == OperationType.STUDY ? new String[] { "Stationary", "Transient", "Eigenfrequency", "Eigenvalue" } : null;
    }

    @Override
    public IOperation create(final OperationType opType, final String opName) {
        if (opType != OperationType.STUDY) {
            return null;
        }
        final PropertyRegistry props = new PropertyRegistry(opName + "props", "id_properties");
        final SolverType type;
        if ("Transient".equals(opName)) {
            type = SolverType.Transient;
            props.registerProp(new ExpressionProp("tlist", "Times", "range(0,0.1,1)"));
            // Geometry and mesh tags in pairs; automatic remeshing swaps the mesh of its geometry.
            props.registerProp(new StringArrayProp("mesh", "Mesh", new String[0]));
        }
        else if ("Eigenfrequency".equals(opName) || "Eigenvalue".equals(opName)) {
            type = SolverType.Eigenvalue;
            props.registerProp(new IntegerProp("neigs", "Number_of_eigenvalues", 6));
            props.registerProp(new StringProp("shift", "Search_around", "0"));
        }
        else {
            type = SolverType.Stationary;
            props.registerProp(new ChoiceProp("useparam", "Auxiliary_sweep", "off", new String[] { "on", "off" }, new String[] { "On", "Off" }));
        }
        return new IAnalysisOperation() {
            public String getID() {
                return opName;
            }
            public String getDescription() {
                return opName;
            }
            public PropertyRegistry getPropSet() {
                return props;
            }
            public SolverType getSolverType() {
                return type;
            }
            public boolean solveFor(final Field field) {
                return true;
            }
            public boolean solveFor(final Ode ode) {
                return true;
            }
        };
    }
}
