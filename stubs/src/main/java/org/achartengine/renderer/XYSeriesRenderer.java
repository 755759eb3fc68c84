// Stand-in for AChartEngine's XYSeriesRenderer (not served): how one series is drawn (line colour and
// width, fills under the line, point values). No legend is drawn, so setShowLegendItem has no effect.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    private int color = 0xFF0000FF;
    private float lineWidth = 1f;
    private boolean displayChartValues;
    private final List<FillOutsideLine> fills = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setShowLegendItem(boolean show) {
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return fills;
    }

    /** An area filled between the line and the chart's lower bound. */
    public static class FillOutsideLine {
        public enum Type { BOUNDS_ALL }

        private int color = 0x7D0000FF;

        /** BOUNDS_ALL, the only type, fills under the whole line. */
        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
