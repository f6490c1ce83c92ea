package com.zentaria.core.solutions;

import com.zentaria.core.props.SolutionSource;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;

/** Suggests the solution numbers 1..n of the solutions the source selects. */
public class SolutionNumberList extends PropAnnotationInfo.ValueList {
    private final SolutionSource source;

    public SolutionNumberList(SolutionSource source, boolean otherValuesAllowed) {
        // The value list starts empty, and otherValuesAllowed is passed on unchanged.
        super(new double[0], otherValuesAllowed);
        this.source = source;
    }
}
