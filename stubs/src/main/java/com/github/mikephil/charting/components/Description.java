// Stand-in for MPAndroidChart's Description (not served): the chart's description label. It has no text
// here, so nothing is drawn for it.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
