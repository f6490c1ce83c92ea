// Stand-in for the renderer's plot data: the values of one plot of a plot group.
package com.zentaria.nativeutil.data;

public class RenderPostData {

    private final String tag;
    private final double[] values;

    public RenderPostData(String tag, double[] values) {
        this.tag = tag;
        this.values = values.clone();
    }

    public double[] getValues() {
        return values.clone();
    }
}
