package com.zentaria.core.results;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOL_ANALYSIS_TYPES;

/** Helpers for result features. */
public final class ResultUtil {

    private ResultUtil() {
    }

    /**
     * Records the analysis type of the solution the feature shows ("soltype"); with reset the
     * solution selection ("innerinput") goes back to its default.
     */
    public static void updateAnalysisType(PropFeature feature, SOL_ANALYSIS_TYPES type, boolean reset) {
        // Features without "soltype" are left as they are, and "innerinput" is not reset either.
        if (!feature.hasProperty("soltype")) {
            return;
        }
        // A null type is recorded as NONE.
        String t = (type == null ? SOL_ANALYSIS_TYPES.NONE : type).name();
        if (!t.equals(feature.getString("soltype"))) {
            feature.set("soltype", t);
        }
        if (reset && feature.hasProperty("innerinput")) {
            // The default comes from the property set. A null default is set as null.
            Object d = feature.getOperation().getPropSet().getFromAllProperty("innerinput").getDefaultValue();
            feature.set("innerinput", d == null ? null : d.toString());
        }
    }
}
