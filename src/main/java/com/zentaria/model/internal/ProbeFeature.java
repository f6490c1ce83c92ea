package com.zentaria.model.internal;

import com.zentaria.core.probe.ProbeOperation;

/**
 * A probe: a value (a NumericalFeature with "probetag" = this tag) recorded in the table "table"
 * while solving and plotted in the plot window "window" ("none" for no plot).
 */
public class ProbeFeature extends PropFeature {

    void init(String type) {
        // A null type gives "Probe"; the same name serves as operation name and id.
        String t = type == null ? "Probe" : type;
        setOperation(new ProbeOperation(t, this), t);
    }
}
