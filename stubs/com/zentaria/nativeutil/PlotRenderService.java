// Stand-in for the renderer service (reached through ServiceManager): hands plot data to the
// plot callback registered for a solver.
package com.zentaria.nativeutil;

import com.zentaria.nativeutil.data.RenderPostData;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlotRenderService {

    private final Map<String, PlotCallback> renderers = new LinkedHashMap<>();

    /** Registers the renderer under its tag; a later one with the same tag replaces it. */
    public synchronized void addRenderer(PlotCallback renderer) {
        renderers.put(renderer.getTag(), renderer);
    }

    /** Plots data into result resultTag with the renderer registered for target, if any. */
    public void updatePlot(RenderPostData[][] data, String target, String resultTag) {
        PlotCallback r;
        synchronized (this) {
            r = renderers.get(target);
        }
        if (r == null) {
            return;
        }
        r.disableAutoStyleUpdates();
        try {
            r.plot2(data, resultTag);
        } finally {
            r.enableAutoStyleUpdates();
        }
    }
}
