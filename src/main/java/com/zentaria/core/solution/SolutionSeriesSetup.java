package com.zentaria.core.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOL_ANALYSIS_TYPES;

/**
 * Prepares a result feature to show a series of solutions chosen by number ("solnum"),
 * interpolated between them ("interp") or not.
 */
public final class SolutionSeriesSetup {

    private SolutionSeriesSetup() {
    }

    public static void apply(PropFeature feature, SOL_ANALYSIS_TYPES type, boolean interpolate) {
        // Selects solutions by number first, using no prefix.
        SolutionSetup.apply(feature, type, "");
        if (feature.hasProperty("interp")) {
            // "interp" is written only when it changes.
            String v = interpolate ? "on" : "off";
            if (!v.equals(feature.getString("interp"))) {
                feature.set("interp", v);
            }
        }
    }
}
