// Stand-in for the renderer's plot data: one entry of a plot, for one selected solution (the
// stand-in renderer draws nothing, so it holds no values).
package com.zentaria.nativeutil.data;

public class RenderPostData {
}
