package com.zentaria.model.internal;

/** The studies of a model (model.study()). */
public class StudyList extends ModelEntityList<Study> {

    @Override
    protected Study newEntity(final String tag, final String type) {
        // type is ignored; every study is named after its tag.
        Study s = new Study();
        nameAfterTag(s, tag);
        return s;
    }
}
