package com.zentaria.core.analysis;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOL_ANALYSIS_TYPES;

/**
 * Adapts the solution-number selection of a feature (prefix + "solvertype") to the analysis type
 * of the solution it reads: a selection by number for solutions that hold several, none
 * otherwise (then the time interpolation prefix + "timeinterp" is off too).
 */
public final class AnalysisTypeUpdater {

    private AnalysisTypeUpdater() {
    }

    public static void update(PropFeature feature, SOL_ANALYSIS_TYPES type, String prefix) {
        String p = prefix == null ? "" : prefix;
        // A null type, NONE and STATIONARY count as a single solution, so nothing is selected by
        // number.
        boolean none = type == null || type == SOL_ANALYSIS_TYPES.NONE || type == SOL_ANALYSIS_TYPES.STATIONARY;
        setIfChanged(feature, p + "solvertype", none ? "none" : "solnum");
        // Only TIME keeps the time interpolation as it is. Every other type, null included, turns
        // it off.
        if (type != SOL_ANALYSIS_TYPES.TIME) {
            setIfChanged(feature, p + "timeinterp", "off");
        }
    }

    /**
     * Properties the feature lacks are skipped, and a value is written only when it differs.
     */
    private static void setIfChanged(PropFeature feature, String name, String value) {
        if (feature.hasProperty(name) && !value.equals(feature.getString(name))) {
            feature.set(name, value);
        }
    }
}
