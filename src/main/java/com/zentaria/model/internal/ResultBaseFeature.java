package com.zentaria.model.internal;

import com.zentaria.core.results.DatasetReferenceCheck;
import com.zentaria.core.results.PostOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.StringProp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A feature that shows solution data: "data" (a data set, or "none"/"parent"), the solution
 * numbers ("solnum"), how they are chosen ("innerinput", "interp"), the analysis type of the
 * solution ("soltype") and the probe it belongs to ("probetag").
 */
public class ResultBaseFeature extends PropFeature {

    /** Binds a PostOperation of the type with the common settings plus the extra ones. */
    protected void bind(String type, int sdim, String[] dataChoices, Property... extra) {
        List<Property> props = new ArrayList<Property>();
        Model m = getModel();
        props.add(new ReferenceProperty("data", "Data_set",
                                        new DatasetReferenceCheck(this, m == null ? null : m.result().dataset(), dataChoices)));
        // An empty list means all solutions; see getSolutionNumbers.
        props.add(new StringArrayProp("solnum", "Solution_numbers", new String[0]));
        props.add(new StringProp("innerinput", "Solutions", "all"));
        props.add(new BooleanProp("interp", "Interpolate", false));
        props.add(new StringProp("soltype", "Analysis_type", SOL_ANALYSIS_TYPES.NONE.name()));
        props.add(new StringProp("probetag", "Probe", "none"));
        // Extra properties follow the common ones.
        props.addAll(Arrays.asList(extra));
        setOperation(new PostOperation(type, sdim, props.toArray(new Property[0])), type);
    }

    /** The data set of the "data" setting; "parent" follows the enclosing result feature. */
    public DatasetFeature getDataset() {
        String d = getString("data");
        if ("parent".equals(d)) {
            // Uses the nearest enclosing result feature. If that one also says "parent", the
            // lookup climbs further. With none found, the result is null.
            for (PrimitiveModelEntity e = getContainer(); e != null; e = e.getContainer()) {
                if (e instanceof ResultBaseFeature) {
                    return ((ResultBaseFeature)e).getDataset();
                }
            }
            return null;
        }
        return (DatasetFeature)getReference("data");
    }

    /** The solution sequence the feature's data comes from, or null. */
    public SolverSequence getSolutionSequence() {
        DatasetFeature ds = getDataset();
        String tag = ds == null ? null : ds.getSolutionTag();
        Model m = getModel();
        // Null when there is no data set, no solution tag or no model.
        return tag == null || m == null ? null : m.sol(tag);
    }

    /**
     * The selected solution numbers (1-based); all solutions when none are selected. With data
     * "parent" the enclosing result feature's selection applies.
     */
    public int[] getSolutionNumbers(int count) {
        // With no enclosing result feature, "parent" falls through to this feature's own settings.
        if ("parent".equals(getString("data"))) {
            for (PrimitiveModelEntity e = getContainer(); e != null; e = e.getContainer()) {
                if (e instanceof ResultBaseFeature) {
                    return ((ResultBaseFeature)e).getSolutionNumbers(count);
                }
            }
        }
        String[] s = getStringArray("solnum");
        // "all" overrides any list. For example, count 3 gives {1, 2, 3}, and count 0 gives an
        // empty array.
        if (s.length == 0 || "all".equals(getString("innerinput"))) {
            int[] all = new int[count];
            for (int i = 0; i < count; i++) {
                all[i] = i + 1;
            }
            return all;
        }
        int[] n = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            // Entries are trimmed and parsed; a non-number throws NumberFormatException. Values
            // are not checked against count here.
            n[i] = Integer.parseInt(s[i].trim());
        }
        return n;
    }
}
