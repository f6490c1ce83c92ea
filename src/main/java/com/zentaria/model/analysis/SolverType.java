package com.zentaria.model.analysis;

/** The kind of solver a study step asks for; solver nodes filter the steps that may control them by it. */
public enum SolverType {
    /**
     * Compared with equals against a step's getSolverType(), as AutoSolverManager does with
     * Frequency.
     */
    Stationary, Transient, Frequency, Eigenvalue, Modal, Parametric
}
