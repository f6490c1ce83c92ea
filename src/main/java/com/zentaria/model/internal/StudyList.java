package com.zentaria.model.internal;

/** The studies of a model (model.study()). */
public class StudyList extends ModelEntityList<Study> {

    public StudyList() {
    }

    @Override
    protected Study newEntity(final String tag, final String type) {
        Study s = new Study();
        String digits = tag.replaceFirst("^.*?(\\d*)$", "$1");
        s.name(com.zentaria.util.methods.FlLocale.getString(s.getDefaultName(), true)
               + (digits.length() > 0 ? " " + digits : ""));
        return s;
    }
}
