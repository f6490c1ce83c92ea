package com.zentaria.model.analysis;

import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.operations.IOperation;

/** The operation of a study step. */
public interface IAnalysisOperation extends IOperation {

    /** The kind of solver the step asks for. */
    SolverType getSolverType();

    /** Whether the step solves for the field (the field's own solve-for flag is tested apart). */
    boolean solveFor(Field field);

    /** Whether the step solves for the ODE state. */
    boolean solveFor(Ode ode);
}
