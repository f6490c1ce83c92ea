/*
 * Creates each new data set, adopting it into the list before init binds the settings of its type.
 */
package com.zentaria.model.internal;

/** The data sets of the results. */
public class DatasetFeatureList extends ModelEntityList<DatasetFeature> {

    @Override
    protected DatasetFeature newEntity(String tag, String type) {
        DatasetFeature d = new DatasetFeature();
        adopt(d);
        d.init(type);
        return d;
    }
}
