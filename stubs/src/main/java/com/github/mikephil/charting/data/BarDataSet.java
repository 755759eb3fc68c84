// Stand-in for MPAndroidChart's BarDataSet (not served): labelled bars sharing colour, border and value text.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private int color = 0xFF8CEAFF;
    private int barBorderColor = 0xFF000000;
    private float barBorderWidth;
    private float formSize = 8f;
    private boolean drawValues = true;
    private float valueTextSize = 9f;
    private IValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    @Override public int getEntryCount() { return entries.size(); }
    @Override public BarEntry getEntryForIndex(int index) { return entries.get(index); }
    @Override public String getLabel() { return label; }
    @Override public int getColor() { return color; }
    @Override public int getBarBorderColor() { return barBorderColor; }
    @Override public float getBarBorderWidth() { return barBorderWidth; }
    @Override public float getFormSize() { return formSize; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    @Override public float getValueTextSize() { return valueTextSize; }
    /**
     * Null until set, and BarChart then writes the value itself; MPAndroidChart's data sets return
     * a default formatter instead.
     */
    @Override public IValueFormatter getValueFormatter() { return valueFormatter; }

    public void setColor(int color) { this.color = color; }
    public void setBarBorderColor(int color) { this.barBorderColor = color; }
    public void setBarBorderWidth(float width) { this.barBorderWidth = width; }
    public void setFormSize(float size) { this.formSize = size; }
    public void setDrawValues(boolean draw) { this.drawValues = draw; }
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public void setValueFormatter(IValueFormatter formatter) { this.valueFormatter = formatter; }
}
