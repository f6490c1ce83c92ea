/*
 * Keeps a model's optimization settings in three child lists, tagged objective, bound and gconstr,
 * made once in the constructor; the getters return those same lists.
 */
package com.zentaria.model.internal;

/** The optimization settings of a model: objectives, bounds and global constraints. */
public class ModelOpt extends ModelEntity {

    private final OptFeatureList objective;
    private final OptFeatureList bound;
    private final OptFeatureList gconstr;

    public ModelOpt() {
        // addChild makes each list a child of this entity, so its members can reach the model's
        // event manager.
        objective = addChild(new OptFeatureList());
        objective.setTag("objective");
        bound = addChild(new OptFeatureList());
        bound.setTag("bound");
        gconstr = addChild(new OptFeatureList());
        gconstr.setTag("gconstr");
    }

    public OptFeatureList objective() {
        return objective;
    }

    public OptFeatureList bound() {
        return bound;
    }

    public OptFeatureList gconstr() {
        return gconstr;
    }

    /**
     * Null for an unknown tag.
     */
    public OptFeature gconstr(final String tag) {
        return gconstr.get(tag);
    }
}
