package com.zentaria.model.internal;

import com.zentaria.core.results.PostOperation;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativeutil.data.RenderPostData;
import com.zentaria.nativeutil.properties.StringProp;

import java.util.ArrayList;
import java.util.List;

/**
 * A plot group ("PlotGroup1D", "PlotGroup2D", ...) or a plot in one. A group shows its plots in
 * the plot window "window"; a plot with data "parent" uses the group's data.
 */
public class ResultFeature extends ResultBaseFeature {

    void init(String type, int parentSdim) {
        // A null type counts as a plot, not a group.
        boolean group = type != null && type.startsWith("PlotGroup");
        // A group may only use data "none"; a plot may use "parent" or "none". sdim comes from the
        // type and the parent's sdim.
        bind(type, PostOperation.sdimOf(type, parentSdim), group ? new String[] { "none" } : new String[] { "parent", "none" },
             new StringProp("window", "Plot_window", "window1"));
        // Plots start out following their group's data set.
        if (!group) {
            set("data", "parent");
        }
    }

    @Override
    protected PropFeatureList newFeatureList() {
        return new ResultFeatureList();
    }

    public boolean isPlotGroup() {
        return getOperationID() != null && getOperationID().startsWith("PlotGroup");
    }

    public int getSDim() {
        // bind always sets a PostOperation, so this cast holds.
        return ((PostOperation)getOperation()).getSDim();
    }

    /**
     * The plot data of the group from the current solutions: one row per active plot (the group
     * itself when it has none), one entry per selected solution, holding its solution vector.
     */
    public RenderPostData[][] getGroupRenderPostData() {
        List<ResultFeature> plots = new ArrayList<ResultFeature>();
        for (PropFeature f : feature().getActiveList()) {
            plots.add((ResultFeature)f);
        }
        // A group with no active plots yields one row for itself.
        if (plots.isEmpty()) {
            plots.add(this);
        }
        RenderPostData[][] res = new RenderPostData[plots.size()][];
        for (int i = 0; i < res.length; i++) {
            res[i] = plots.get(i).getRenderPostData();
        }
        return res;
    }

    /** The data of this plot: one entry per selected solution (none without a solution). */
    public RenderPostData[] getRenderPostData() {
        SolverSequence seq = getSolutionSequence();
        Solution sol = seq == null ? null : seq.getSolution();
        // With no solution, or an invalid one, there are no entries.
        if (sol == null || !sol.isValid()) {
            return new RenderPostData[0];
        }
        List<RenderPostData> l = new ArrayList<RenderPostData>();
        for (int n : getSolutionNumbers(sol.getNumSolutions())) {
            // Numbers outside 1..getNumSolutions() are dropped, so the result can be shorter than
            // the selection.
            if (n >= 1 && n <= sol.getNumSolutions()) {
                l.add(new RenderPostData());
            }
        }
        return l.toArray(new RenderPostData[0]);
    }

    /** Shows the data the renderer sends: the group is then built. */
    public void plot(RenderPostData[][] data) {
        // The data is not read here; the call only marks the feature built.
        setStatus(FEATURE_STATUS.BUILT);
    }
}
