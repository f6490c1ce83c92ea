package com.zentaria.geommesh.geom;

import com.zentaria.model.internal.GeomList;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferenceArrayPropCheck;

import java.util.ArrayList;
import java.util.List;

/** Check for a list of geometry sequences. */
public class GeomReferenceCheck extends ReferenceArrayPropCheck {
    private final int[] sdims;
    private final boolean all;

    /**
     * @param sdims the space dimensions allowed, null for all
     * @param all TRUE when the list starts with every allowed geometry and takes new ones in
     */
    public GeomReferenceCheck(PropFeature owner, GeomList geoms, int[] sdims, Boolean all) {
        super(owner, geoms);
        // Copied, so the caller cannot change the allowed dimensions afterwards. Null keeps every
        // dimension allowed.
        this.sdims = sdims == null ? null : sdims.clone();
        // A null all counts as false.
        this.all = Boolean.TRUE.equals(all);
    }

    @Override
    public String[] getAllowedValues() {
        return allowed(resolveEntityList(), sdims);
    }

    @Override
    public Object getDefaultValue() {
        // With all, the default is every tag allowed at the time of the call. Otherwise it is an
        // empty list.
        return all ? getAllowedValues() : new String[0];
    }

    /** The tags of the geometries of the list with an allowed space dimension. */
    static String[] allowed(ModelEntityList<?> list, int[] sdims) {
        List<String> res = new ArrayList<String>();
        // A null list gives an empty array, never null.
        if (list != null) {
            for (Object o : list) {
                // Entries that are not geometry sequences are skipped. The tags keep the order of
                // the list.
                if (o instanceof GeomSequence && GeomSelector.hasSdim((GeomSequence)o, sdims)) {
                    res.add(((GeomSequence)o).tag());
                }
            }
        }
        return res.toArray(new String[0]);
    }
}
