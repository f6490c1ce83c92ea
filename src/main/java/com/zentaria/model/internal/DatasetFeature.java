package com.zentaria.model.internal;

import com.zentaria.nativeutil.properties.StringProp;

/**
 * A data set: "Solution" and "Particle" data sets read the solution sequence "solution"; other
 * data sets take their data from another data set ("data").
 */
public class DatasetFeature extends ResultBaseFeature {

    void init(String type) {
        // The solution property defaults to "none", the same value getSolutionTag() gives when no
        // source is found.
        bind(type, 0, new String[] { "none" }, new StringProp("solution", "Solution", "none"));
    }

    /** The tag of the solution sequence the data comes from, or "none". */
    public String getSolutionTag() {
        if ("Solution".equals(getOperationID()) || "Particle".equals(getOperationID())) {
            return getString("solution");
        }
        // "data" must refer to a data set, otherwise the cast throws ClassCastException.
        DatasetFeature d = (DatasetFeature)getReference("data");
        // A missing reference, or a reference to itself, gives "none".
        return d == null || d == this ? "none" : d.getSolutionTag();
    }
}
