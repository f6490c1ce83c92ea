package com.zentaria.core.probe;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferenceArrayPropCheck;

import java.util.ArrayList;
import java.util.List;

/** Check for a list of probes, optionally only probes of some types. */
public class ProbeReferenceCheck extends ReferenceArrayPropCheck {
    private final String[] types;
    private final boolean all;

    /**
     * @param types the probe operation ids allowed, null for all
     * @param all TRUE when the list starts with every allowed probe and takes new ones in
     */
    public ProbeReferenceCheck(PropFeature owner, ModelEntityList<?> probes, String[] types, Boolean all) {
        super(owner, probes);
        // Copied, so later changes to the caller's array do not change the allowed types.
        this.types = types == null ? null : types.clone();
        // A null all counts as false.
        this.all = Boolean.TRUE.equals(all);
    }

    @Override
    public String[] getAllowedValues() {
        List<String> res = new ArrayList<String>();
        if (resolveEntityList() != null) {
            for (Object o : resolveEntityList()) {
                PropFeature p = (PropFeature)o;
                // Probes are kept in list order when their operation id is among types.
                if (types == null || java.util.Arrays.asList(types).contains(p.getOperationID())) {
                    res.add(p.tag());
                }
            }
        }
        return res.toArray(new String[0]);
    }

    @Override
    public Object getDefaultValue() {
        // With all, the default is every probe allowed at the time of the call. Otherwise it is an
        // empty list.
        return all ? getAllowedValues() : new String[0];
    }
}
