/*
 * Gives out new solution, xmesh, solver-feature and solver-feature-list entities through the
 * shared eINSTANCE; each call builds a fresh object, and the factory adds none of them to a list.
 */
package com.zentaria.model.internal;

/** Makes the model entities that are created detached from a list. */
public class ModelFactory {

    public static final ModelFactory eINSTANCE = new ModelFactory();

    protected ModelFactory() {
    }

    public SolutionNative createSolutionNative() {
        return new SolutionNative();
    }

    public XMeshNative createXMeshNative() {
        return new XMeshNative();
    }

    public SolverFeatureList createSolverFeatureList() {
        return new SolverFeatureList();
    }

    public SolverFeature createSolverFeature() {
        return new SolverFeature();
    }
}
