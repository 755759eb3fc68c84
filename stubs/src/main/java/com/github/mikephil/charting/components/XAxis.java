// Stand-in for MPAndroidChart's XAxis (not served): the horizontal axis, drawn below the bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /** BOTTOM, the only position, is where the axis is drawn. */
    public void setPosition(XAxisPosition position) {
    }
}
