package com.zentaria.model.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/** The global parameters of a model: name -> expression, in the order they were set. */
public class ModelParam extends ModelEntity {

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public ModelParam() {
    }

    public void set(final String name, final String expr) {
        params.put(name, expr);
        touch();
    }

    public void remove(final String name) {
        if (params.remove(name) != null) {
            touch();
        }
    }

    public String[] varnames() {
        return params.keySet().toArray(new String[0]);
    }
}
