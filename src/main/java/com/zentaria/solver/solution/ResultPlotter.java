/*
 * Plot callback bound to one solver feature: it forwards plot data to a named result of that
 * feature's model and switches the model's automatic style updates on or off.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.SolverFeature;
import com.zentaria.nativeutil.PlotCallback;
import com.zentaria.nativeutil.data.RenderPostData;
import com.zentaria.solver.SolverAdaptionUtils;

public class ResultPlotter implements PlotCallback {

    private SolverFeature feature;
    private String tag;

    public ResultPlotter(SolverFeature feature) {
        this.feature = feature;
        // The tag is computed once here from the feature's solver path, so later path changes do
        // not reach it.
        this.tag = SolverAdaptionUtils.getSolverPath(feature);
    }

    public String getTag() {
        return tag;
    }

    public void enableAutoStyleUpdates() {
        feature.getModel().result().setAutoStyleUpdates(true);
    }

    public void disableAutoStyleUpdates() {
        feature.getModel().result().setAutoStyleUpdates(false);
    }

    public void plot2(RenderPostData[][] data, String resultTag) {
        this.feature.getModel().result(resultTag).plot(data);
    }
}
