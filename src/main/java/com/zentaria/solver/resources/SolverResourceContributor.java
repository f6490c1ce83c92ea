/*
 * Supplies fixed identifiers for a plugin name, a message resource and an error resource through
 * the resource-contributor interface, and offers no resource search.
 */
package com.zentaria.solver.resources;

import com.zentaria.util.interfaces.IResourceContributor;

import java.net.URL;
import java.util.Enumeration;

public class SolverResourceContributor implements IResourceContributor {

    public String getPluginName() {
        return "com.zentaria.solver";
    }

    public String getResource() {
        return "com.zentaria.solver.resources.SolverResource";
    }

    public String getErrorResource() {
        return "com.zentaria.solver.resources.SolverError";
    }

    /**
     * Callers get null rather than an empty enumeration, whatever path and pattern they pass.
     */
    public Enumeration<URL> findResources(String path, String pattern) {
        // Resource lookup is not supported by this contributor.
        return null;
    }
}
