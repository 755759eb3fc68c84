// Stand-in for AChartEngine's GraphicalView (not served): draws each series as a line over the
// data's bounds, with its fills, the axes, optional axis labels and point values; the area outside
// the plot is painted in the margins colour.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Margins come from text size and fixed pixels; AChartEngine takes them from the
        // renderer's margin settings.
        float left = renderer.getYLabels() > 0 ? paint.getTextSize() * 3 : 4;
        float bottom = h - (renderer.getXLabels() > 0 ? paint.getTextSize() * 1.5f : 4);
        float top = 4, right = w - 4;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (XYSeries s : dataset.getSeries()) {
            for (int i = 0; i < s.getItemCount(); i++) {
                minX = Math.min(minX, s.getX(i));
                maxX = Math.max(maxX, s.getX(i));
                minY = Math.min(minY, s.getY(i));
                maxY = Math.max(maxY, s.getY(i));
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, w, top, paint);
        canvas.drawRect(0, bottom, w, h, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, w, bottom, paint);
        paint.setStrokeWidth(1);
        paint.setColor(renderer.getXAxisColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(renderer.getYAxisColor());
        canvas.drawLine(left, top, left, bottom, paint);
        if (minX > maxX) return;
        if (maxX == minX) maxX = minX + 1;
        if (maxY == minY) maxY = minY + 1;
        double sx = (right - left) / (maxX - minX), sy = (bottom - top) / (maxY - minY);
        drawLabels(canvas, renderer.getXLabels(), minX, maxX, left, right, bottom, true);
        drawLabels(canvas, renderer.getYLabels(), minY, maxY, bottom, top, left, false);
        List<XYSeries> series = dataset.getSeries();
        List<XYSeriesRenderer> renderers = renderer.getSeriesRenderers();
        for (int n = 0; n < series.size() && n < renderers.size(); n++) {
            XYSeries s = series.get(n);
            XYSeriesRenderer r = renderers.get(n);
            if (s.getItemCount() == 0) continue;
            Path line = new Path();
            for (int i = 0; i < s.getItemCount(); i++) {
                float x = (float) (left + (s.getX(i) - minX) * sx), y = (float) (bottom - (s.getY(i) - minY) * sy);
                if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
            }
            for (XYSeriesRenderer.FillOutsideLine fill : r.getFillOutsideLines()) {
                Path area = new Path(line);
                area.lineTo((float) (left + (s.getX(s.getItemCount() - 1) - minX) * sx), bottom);
                area.lineTo((float) (left + (s.getX(0) - minX) * sx), bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r.getLineWidth());
            canvas.drawPath(line, paint);
            if (r.isDisplayChartValues()) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < s.getItemCount(); i++) {
                    canvas.drawText(format(s.getY(i)), (float) (left + (s.getX(i) - minX) * sx), (float) (bottom - (s.getY(i) - minY) * sy) - 4, paint);
                }
            }
        }
    }

    /** count evenly spaced values from min to max along one axis; none when count is 0. */
    private void drawLabels(Canvas canvas, int count, double min, double max, float from, float to, float at, boolean xAxis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis ? renderer.getXAxisColor() : renderer.getYAxisColor());
        for (int i = 0; i < count; i++) {
            // Plain even steps; AChartEngine picks rounded label values near this count instead.
            double v = count == 1 ? min : min + (max - min) * i / (count - 1);
            float pos = from + (to - from) * (count == 1 ? 0 : (float) i / (count - 1));
            if (xAxis) canvas.drawText(format(v), pos, at + paint.getTextSize(), paint);
            else canvas.drawText(format(v), 2, pos, paint);
        }
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.US, "%.1f", v);
    }
}
