package com.zentaria.core.results;

import com.zentaria.geommesh.FeatureOperation;
import com.zentaria.model.operations.IPostBaseOperation;
import com.zentaria.nativeutil.properties.Property;

/** The operation of a result, data-set, table or probe feature: its settings and dimension. */
public class PostOperation extends FeatureOperation implements IPostBaseOperation {
    private final int sdim;

    public PostOperation(String id, int sdim, Property... props) {
        super(id, props);
        this.sdim = sdim;
    }

    public int getSDim() {
        return sdim;
    }

    /** The dimension a type name tells ("PlotGroup1D" gives 1), else the given one. */
    public static int sdimOf(String type, int otherwise) {
        // Tries 0D through 3D in order and returns the first one found. "Surface" with otherwise 2
        // gives 2, and so does a null type.
        for (int d = 0; d <= 3; d++) {
            if (type != null && type.contains(d + "D")) {
                return d;
            }
        }
        return otherwise;
    }
}
