/*
 * Keeps variable definitions keyed by name in insertion order, which is the order varnames
 * returns.
 */
package com.zentaria.model.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/** A group of variable definitions: name -> expression. */
public class Expr extends ModelEntity {

    private final Map<String, String> vars = new LinkedHashMap<String, String>();

    public void set(final String name, final String expr) {
        // Setting an existing name replaces its expression but keeps its first position in
        // varnames.
        vars.put(name, expr);
        touch();
    }

    public String[] varnames() {
        return vars.keySet().toArray(new String[0]);
    }
}
