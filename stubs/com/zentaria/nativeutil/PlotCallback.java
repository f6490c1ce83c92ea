// Stand-in for the renderer's plot callback interface.
package com.zentaria.nativeutil;

import com.zentaria.nativeutil.data.RenderPostData;

public interface PlotCallback {

    String getTag();

    void enableAutoStyleUpdates();

    void disableAutoStyleUpdates();

    void plot2(RenderPostData[][] data, String resultTag);
}
