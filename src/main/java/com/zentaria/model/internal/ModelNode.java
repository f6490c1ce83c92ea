package com.zentaria.model.internal;

import com.zentaria.util.exceptions.FlException;

/** A component of the model. Its fields and ODE states are kept in the model's lists. */
public class ModelNode extends ModelEntity {

    @Override
    public String getDefaultName() {
        return "Component";
    }

    @Override
    public String scopeDot() {
        // Example: the tag comp1 gives "root.comp1.".
        return "root." + tag() + ".";
    }

    /** The geometry of the component: the first geometry sequence of the model, or null. */
    public GeomSequence getGeom() {
        Model m = getModel();
        if (m != null) {
            // Returns on the first pass, so every component gets the same geometry.
            for (GeomSequence g : m.geom()) {
                return g;
            }
        }
        return null;
    }

    /**
     * Adds a field to the model, for example field("T", "T", 5) gives the field T with the
     * component "comp1.T" discretized with 5 nodes.
     */
    public Field field(final String tag, final String fieldName, final int nodes) {
        return addField(tag, new Field(this, fieldName, new String[] { tag() + "." + fieldName }, nodes));
    }

    private Field addField(final String tag, final Field f) {
        Model m = getModel();
        // The field goes into the model's list, so a component outside a model is refused.
        if (m == null) {
            throw new FlException("Component_X_is_not_in_a_model#" + tag());
        }
        // The tag is set before adding, so the list sees it when the field arrives.
        f.setTag(tag);
        m.field().add(f);
        return f;
    }

    /** Adds ODE states to the model, for example ode("ode1", "x") gives the state "comp1.x". */
    public Ode ode(final String tag, final String... states) {
        Model m = getModel();
        if (m == null) {
            throw new FlException("Component_X_is_not_in_a_model#" + tag());
        }
        String[] full = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            // Each state is prefixed with the component tag: "x" in comp1 becomes "comp1.x".
            full[i] = tag() + "." + states[i];
        }
        Ode o = new Ode(this, full);
        // The tag is set before adding, as for fields.
        o.setTag(tag);
        m.ode().add(o);
        return o;
    }
}
