// Stand-in for MPAndroidChart's BarChart (not served): a view, inflatable from XML, that draws the
// data sets' bars with their borders and values, the X axis below and Y axes on both sides, grid
// lines and the legend. The chart does not react to touch.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Locale;

/**
 * Draws everything itself in onDraw with one shared Paint. It finds the x and y ranges over all
 * entries, with y always including zero and given 10% headroom on top. It fits the content
 * rectangle between the Y-label widths and the X-label and legend bands. It then draws the grid,
 * axes, bars, values, border and legend in that order.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private BarData data;
    private boolean drawGridBackground;
    private boolean drawBarShadow;
    private boolean drawBorders;
    private boolean drawValueAboveBar = true;
    private float phaseY = 1f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawGridBackground(boolean draw) { drawGridBackground = draw; }
    public void setDrawBarShadow(boolean draw) { drawBarShadow = draw; }
    public void setDrawBorders(boolean draw) { drawBorders = draw; }
    public void setDrawValueAboveBar(boolean above) { drawValueAboveBar = above; }
    /**
     * Stored only: onDraw never draws a description, whereas MPAndroidChart draws its text at the
     * chart's bottom right when enabled.
     */
    public void setDescription(Description description) { this.description = description; }
    /**
     * Ignored: this chart never reacts to touch, while in MPAndroidChart this switch turns its
     * gestures, such as dragging, zooming and tapping to highlight, on or off.
     */
    public void setTouchEnabled(boolean enabled) { }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /** Bars grow from zero to their height over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Converts with the font-scaled density, so text grows with the user's font-size setting;
     * MPAndroidChart converts text sizes as plain dp, which ignores that setting.
     */
    private float sp(float size) {
        return size * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        if (data == null || data.getDataSets().isEmpty()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(sp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0, yMax = 0, half = data.getBarWidth() / 2;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX() - half);
                xMax = Math.max(xMax, e.getX() + half);
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) { xMin = 0; xMax = 1; }
        if (yMax == yMin) yMax = yMin + 1;
        yMax += (yMax - yMin) * 0.1f;
        float legendHeight = legend.isEnabled() ? sp(legend.getTextSize()) + 8 * dp : 0;
        float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? sp(xAxis.getTextSize()) + 6 * dp : 0;
        RectF c = viewPortHandler.getContentRect();
        c.set(axisWidth(axisLeft, yMax) + 6 * dp, 8 * dp, getWidth() - axisWidth(axisRight, yMax) - 6 * dp,
                getHeight() - xLabelHeight - legendHeight - 4 * dp);
        float sx = c.width() / (xMax - xMin), sy = c.height() / (yMax - yMin);
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, paint);
        }
        drawYAxis(canvas, axisLeft, c, yMin, yMax, sy, true);
        drawYAxis(canvas, axisRight, c, yMin, yMax, sy, false);
        drawXAxis(canvas, c, xMin, xMax, sx);
        float zeroY = c.bottom + yMin * sy;
        for (int n = 0; n < data.getDataSets().size(); n++) {
            IBarDataSet set = data.getDataSets().get(n);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = c.left + (e.getX() - half - xMin) * sx, r = c.left + (e.getX() + half - xMin) * sx;
                float top = c.bottom - (e.getY() * phaseY - yMin) * sy;
                paint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(l, c.top, r, c.bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(l, Math.min(top, zeroY), r, Math.max(top, zeroY), paint);
                if (set.getBarBorderWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(set.getBarBorderWidth() * dp);
                    paint.setColor(set.getBarBorderColor());
                    canvas.drawRect(l, Math.min(top, zeroY), r, Math.max(top, zeroY), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getY(), e, n, viewPortHandler) : format(e.getY());
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(sp(set.getValueTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(text == null ? "" : text, (l + r) / 2, drawValueAboveBar ? top - 3 * dp : top + paint.getTextSize() + 3 * dp, paint);
                }
            }
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(Color.BLACK);
            canvas.drawRect(c, paint);
        }
        if (legend.isEnabled()) drawLegend(canvas, c.left, getHeight() - 6 * dp, dp);
    }

    private float axisWidth(YAxis axis, float yMax) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0;
        paint.setTextSize(sp(axis.getTextSize()));
        return paint.measureText(format(yMax)) + 4;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF c, float yMin, float yMax, float sy, boolean left) {
        if (!axis.isEnabled()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(sp(axis.getTextSize()));
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            // Labels split the range into equal steps, for example count 6 over 0 to 11 gives 0,
            // 2.2, 4.4, 6.6, 8.8 and 11, rather than tidy rounded steps as MPAndroidChart computes
            // them.
            float v = yMin + (yMax - yMin) * i / (count - 1), y = c.bottom - (v - yMin) * sy;
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(c.left, y, c.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(format(v), left ? c.left - 4 : c.right + 4, y + paint.getTextSize() / 3, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(left ? c.left : c.right, c.top, left ? c.left : c.right, c.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF c, float xMin, float xMax, float sx) {
        if (!xAxis.isEnabled()) return;
        float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : (xMax - xMin) / xAxis.getLabelCount();
        while ((xMax - xMin) / step > xAxis.getLabelCount()) step *= 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(sp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        for (float v = (float) Math.ceil(xMin / step) * step; v <= xMax; v += step) {
            float x = c.left + (v - xMin) * sx;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, c.top, x, c.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                String text = xAxis.getValueFormatter() != null ? xAxis.getValueFormatter().getFormattedValue(v, xAxis) : format(v);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(text, x, c.bottom + paint.getTextSize() + 2, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(c.left, c.bottom, c.right, c.bottom, paint);
        }
    }

    private void drawLegend(Canvas canvas, float x, float baseline, float dp) {
        paint.setTextSize(sp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        for (IBarDataSet set : data.getDataSets()) {
            float form = set.getFormSize() * dp;
            paint.setColor(set.getColor());
            paint.setStrokeWidth(3 * dp);
            canvas.drawLine(x, baseline - paint.getTextSize() / 3, x + form, baseline - paint.getTextSize() / 3, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), x + form + 4 * dp, baseline, paint);
            x += form + 12 * dp + paint.measureText(set.getLabel());
        }
    }

    private static String format(float v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }
}
