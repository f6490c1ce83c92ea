/*
 * Limits a reference property to plot groups whose space dimension is one of sdims, or any
 * dimension when sdims is null, and adds defaultChoice as an extra value. groups() filters the
 * owner's entity list down to those plot groups. getAllowedValues lists defaultChoice first, then
 * the tags of the matching groups. resolveEntity turns defaultChoice into the first matching group
 * and refuses any other tag whose entity is not among the matches.
 */
package com.zentaria.core.reference;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Check for a reference to a plot group (of the allowed dimensions). The value defaultChoice
 * stands for the first allowed plot group and is the default.
 */
public class PlotGroupReferenceCheck extends ReferencePropCheck {
    /**
     * The constructor copies this array, so changes the caller makes to its own array later do not
     * change which dimensions pass.
     */
    private final int[] sdims;
    private final String defaultChoice;
    private final boolean followTag;

    public PlotGroupReferenceCheck(PropFeature owner, ModelEntityList<?> plotGroups, int[] sdims, String defaultChoice,
                                   boolean followTag) {
        super(owner, plotGroups);
        this.sdims = sdims == null ? null : sdims.clone();
        this.defaultChoice = defaultChoice;
        this.followTag = followTag;
    }

    private List<ResultFeature> groups() {
        List<ResultFeature> res = new ArrayList<ResultFeature>();
        if (resolveEntityList() != null) {
            for (Object o : resolveEntityList()) {
                ResultFeature g = (ResultFeature)o;
                if (g.isPlotGroup() && hasSdim(g.getSDim())) {
                    res.add(g);
                }
            }
        }
        return res;
    }

    private boolean hasSdim(int d) {
        if (sdims == null) {
            return true;
        }
        for (int s : sdims) {
            if (s == d) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getAllowedValues() {
        List<String> res = new ArrayList<String>();
        if (defaultChoice != null) {
            res.add(defaultChoice);
        }
        for (ResultFeature g : groups()) {
            res.add(g.tag());
        }
        return res.toArray(new String[0]);
    }

    @Override
    public EObject resolveEntity(String tag) {
        // For example, with sdims {2} and groups pg1 (1D) then pg2 (2D), defaultChoice resolves to
        // pg2. With no 2D group it resolves to null.
        if (tag != null && tag.equals(defaultChoice)) {
            List<ResultFeature> g = groups();
            return g.isEmpty() ? null : g.get(0);
        }
        EObject e = super.resolveEntity(tag);
        // A tag that names a group of another dimension, or a result that is not a plot group,
        // resolves to null even though the entity list holds it.
        return e instanceof ResultFeature && groups().contains(e) ? e : null;
    }
}
