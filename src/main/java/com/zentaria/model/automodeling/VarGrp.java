package com.zentaria.model.automodeling;

import java.util.ArrayList;
import java.util.List;

/** A group of dependent variables that belong together (one physics interface or one field). */
public class VarGrp {

    private final String name;
    /**
     * Duplicates are kept, in the order they were added.
     */
    private final List<String> vars = new ArrayList<String>();

    public VarGrp(final String name) {
        this.name = name;
    }

    public void addVar(final String var) {
        vars.add(var);
    }

    /** The variable names in the order they were added, for example {"comp1.T"}. */
    public String[] getAllVars() {
        // Returns a new array on each call, so changing it does not touch the group.
        return vars.toArray(new String[0]);
    }
}
