package com.zentaria.model.applapi;

/** The variables the model defines, by complete name ("root.comp1.T"). */
public interface IVariableData {

    /** The complete names of all scalar variables (dependent-variable components and ODE states). */
    String[] getAllScalarVariables();

    /** The description of the variable with the complete name, or null when unknown. */
    String getDescription(String completeName);

    /**
     * Replaces each name in the expression that denotes a variable of the scope (scopeDot, e.g.
     * "root.comp1.") by its complete name; other names are left as they are.
     */
    String replaceWithCompleteNames(String expr, String scopeDot);

    /** Drops the "root." prefix of complete names, giving the names the solver evaluates. */
    String checkRemoveRoot(String expr);
}
