package com.zentaria.model.applapi;

import com.zentaria.nativemph.xmesh.Solution;

/** What a solved event tells the model: the solution the solver has just stored. */
public class SolEventInfo {
    private final Solution solution;

    public SolEventInfo(Solution solution) {
        // Stores the reference as given, and null is not rejected.
        this.solution = solution;
    }
}
