package com.zentaria.core.probe;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.NumericalFeature;
import com.zentaria.model.internal.ProbeFeature;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.TableFeature;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Probe helpers for updating probe tables and plots while solving. */
public final class ProbeUtil {

    private ProbeUtil() {
    }

    /**
     * Collects the probes the solver feature records ("probesel": all active probes, the
     * "manual" list "probes", or none) into map: table tag -> list of ProbeFeature. A probe
     * without an existing table gets a new one; with clear the tables are emptied.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void collectProbeTables(PropFeature solver, Map map, boolean clear) {
        Model m = solver.getModel();
        String sel = solver.getString("probesel");
        List<ProbeFeature> probes = new ArrayList<ProbeFeature>();
        // Any other probesel value collects no probes and leaves map unchanged.
        if ("all".equals(sel)) {
            probes.addAll(m.probe().getActiveList());
        } else if ("manual".equals(sel)) {
            // Tags that name no probe, or an inactive one, are skipped.
            for (String t : solver.getStringArray("probes")) {
                ProbeFeature p = m.probe().get(t);
                if (p != null && p.isActive()) {
                    probes.add(p);
                }
            }
        }
        for (ProbeFeature p : probes) {
            String tag = p.getString("table");
            TableFeature tb = m.result().table(tag);
            // A missing table is made under a unique "tbl" tag and linked both ways: the table
            // gets the probe's tag and the probe gets the table's.
            if (tb == null) {
                tag = m.result().table().uniquetag("tbl");
                tb = m.result().table().create(tag, "Table");
                tb.set("probetag", p.tag());
                p.set("table", tag);
            }
            // With clear, each table reached is emptied before the run records into it.
            if (clear) {
                tb.clearTableData();
            }
            // Probes that share a table end up in one list under its tag, in collection order.
            List l = (List)map.get(tag);
            if (l == null) {
                l = new ArrayList();
                map.put(tag, l);
            }
            l.add(p);
        }
    }

    /** Adds the probe's plot window to plots when the probe got a value (its tag is in rows). */
    @SuppressWarnings("rawtypes")
    public static void collectPlotWindows(Map rows, FlStringList plots, ProbeFeature probe, String tableTag) {
        String window = probe.getString("window");
        // No plot is added for a probe without a value, with window "none", or whose table is not
        // tableTag.
        if (rows.containsKey(probe.tag()) && !"none".equals(window) && tableTag.equals(probe.getString("table"))) {
            plots.add(window);
        }
    }

    /**
     * Appends the values of the numerical feature to the rows (real parts to firstRow, imaginary
     * parts to secondRow) and, for an empty table, their headers. Returns whether a row has an
     * imaginary part.
     */
    public static boolean addProbeValues(FlStringList header, boolean hasEmptyTable, DoubleList firstRow,
                                         DoubleList secondRow, boolean hasSecondRow, NumericalFeature npf) {
        // v[0] holds the real parts and v[1] the imaginary parts, one entry per value.
        double[][] v = npf.computeValues();
        String[] expr = npf.getStringArray("expr");
        String[] descr = npf.getStringArray("descr");
        // Starts from hasSecondRow, so an imaginary part found in an earlier call stays reported.
        // For example, real parts {1, 2} with imaginary parts {0, 0.5} return true.
        boolean imag = hasSecondRow;
        for (int i = 0; i < v[0].length; i++) {
            firstRow.add(v[0][i]);
            secondRow.add(v[1][i]);
            imag |= v[1][i] != 0;
            if (hasEmptyTable) {
                // A header is the description where one exists, else the expression. Two
                // expressions with one description give that description, then the second
                // expression.
                header.add(i < descr.length ? descr[i] : expr[i]);
            }
        }
        return imag;
    }

    /** Gives an empty plot group one plot (named by the key plotName) that shows the group's data. */
    public static void preparePlotGroup(ResultFeature pg, String plotName) {
        // A group that already has plots is left as it is.
        if (pg.feature().size() > 0) {
            return;
        }
        // A 1D group gets a line graph tagged "lngr…". Any other dimension gets a surface tagged
        // "surf…".
        String type = pg.getSDim() == 1 ? "LineGraph" : "Surface";
        PropFeature plot = pg.feature().create(pg.feature().uniquetag(pg.getSDim() == 1 ? "lngr" : "surf"), type);
        plot.name(FlLocale.getString(plotName, true));
    }
}
