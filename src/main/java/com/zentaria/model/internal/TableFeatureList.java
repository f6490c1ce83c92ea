/*
 * Creates result tables; init gives each table a post operation of the requested type, or of type
 * "Table" when the type is null.
 */
package com.zentaria.model.internal;

/** The tables of the results. */
public class TableFeatureList extends ModelEntityList<TableFeature> {

    @Override
    protected TableFeature newEntity(String tag, String type) {
        TableFeature t = new TableFeature();
        t.init(type);
        return t;
    }
}
