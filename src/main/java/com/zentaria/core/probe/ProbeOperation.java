package com.zentaria.core.probe;

import com.zentaria.core.results.PostOperation;
import com.zentaria.model.internal.DatasetFeature;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.NumericalFeature;
import com.zentaria.model.internal.ProbeFeature;
import com.zentaria.nativeutil.properties.StringProp;

/** The operation of a probe: its table ("table") and plot window ("window", "none" for no plot). */
public class ProbeOperation extends PostOperation {

    /** Kinds of probe tables; the name prefixes the "probetag" of a table that collects probes. */
    public enum TableType {
        a
    }

    private final ProbeFeature probe;

    public ProbeOperation(String id, ProbeFeature probe) {
        // Dimension 0. The table starts empty and the window starts as "none", so a new probe has
        // no plot.
        super(id, 0, new StringProp("table", "Output_table", ""), new StringProp("window", "Plot_window", "none"));
        this.probe = probe;
    }

    /**
     * A solver run of the solution sequence stag starts: the probe's values (numerical features
     * with its tag) are taken from a Solution data set of that sequence, made if there is none.
     */
    public void updateForSolver(String stag) {
        Model m = probe.getModel();
        // A probe outside a model has no data sets to use.
        if (m == null) {
            return;
        }
        DatasetFeature ds = null;
        for (DatasetFeature d : m.result().dataset()) {
            // The first Solution data set that reads stag is reused.
            if ("Solution".equals(d.getOperationID()) && stag.equals(d.getString("solution"))) {
                ds = d;
                break;
            }
        }
        for (NumericalFeature n : m.result().numerical()) {
            if (!probe.tag().equals(n.getString("probetag"))) {
                continue;
            }
            // A data set is made only once a numerical feature of this probe is found. A probe
            // without one adds no data set.
            if (ds == null) {
                ds = m.result().dataset().create(m.result().dataset().uniquetag("dset"), "Solution");
                ds.set("solution", stag);
            }
            if (!ds.tag().equals(n.getString("data"))) {
                n.set("data", ds.tag());
            }
            // Every matching numerical feature is marked edited, whether or not its data changed.
            n.setStatus(FEATURE_STATUS.EDITED);
        }
    }
}
