package com.zentaria.model.internal;

import com.zentaria.nativeutil.params.ParamDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The global parameters of a model: name -> expression, in the order they were set; the
 * properties of the model's features resolve parameter names through them.
 */
public class ModelParam extends ModelEntity implements ParamDatabase {

    /**
     * LinkedHashMap keeps varnames() in first-set order; setting a name again keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void set(final String name, final String expr) {
        params.put(name, expr);
        // Marks the model changed even when the expression is the same.
        touch();
    }

    public void remove(final String name) {
        // A name that was not set changes nothing.
        if (params.remove(name) != null) {
            touch();
        }
    }

    @Override
    public String get(final String name) {
        return params.get(name);
    }

    @Override
    public String[] varnames() {
        return params.keySet().toArray(new String[0]);
    }
}
