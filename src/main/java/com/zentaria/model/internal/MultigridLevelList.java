/*
 * Creates the multigrid levels of a study step; every new member is a MultigridLevel, whatever
 * type is given.
 */
package com.zentaria.model.internal;

/** The multigrid levels of a study step. */
public class MultigridLevelList extends PropFeatureList {

    @Override
    protected PropFeature newEntity(final String tag, final String type) {
        return new MultigridLevel();
    }

    @Override
    public MultigridLevel create(final String tag) {
        return (MultigridLevel)create(tag, null);
    }
}
