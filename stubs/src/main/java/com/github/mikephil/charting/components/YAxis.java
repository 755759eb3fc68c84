// Stand-in for MPAndroidChart's YAxis (not served): a vertical axis, on the chart's left or right side.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
