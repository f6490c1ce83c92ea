/*
 * Switches a result feature to choosing one solution by hand. It first records the analysis type
 * without resetting the selection, then sets prefix + "innerinput" to "manual" when that property
 * exists. A null prefix counts as empty.
 */
package com.zentaria.core.solution;

import com.zentaria.core.results.ResultUtil;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOL_ANALYSIS_TYPES;

/** Prepares a result feature to show one solution chosen by number (prefix + "solnum"). */
public final class SolutionSetup {

    private SolutionSetup() {
    }

    public static void apply(PropFeature feature, SOL_ANALYSIS_TYPES type, String prefix) {
        ResultUtil.updateAnalysisType(feature, type, false);
        String p = prefix == null ? "" : prefix;
        if (feature.hasProperty(p + "innerinput") && !"manual".equals(feature.getString(p + "innerinput"))) {
            feature.set(p + "innerinput", "manual");
        }
    }
}
