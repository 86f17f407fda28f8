// Plain stand-in for the charting library's GraphicalView, with the called members only.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Draws each series as plain lines (and its points) scaled into the view. */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();
    private boolean touched;
    private float touchX;
    private float touchY;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Returns the point nearest the last touch, or null when there was no touch or no point. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        // Unlike the library, which selects a point only within the renderer's selectable buffer
        // of the touch, this gives the nearest point at any distance, and the last touch is kept,
        // never cleared.
        if (!touched) {
            return null;
        }
        float[] area = plotArea();
        double[] range = range();
        SeriesSelection nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                double dx = screenX(series.getX(j), area, range) - touchX;
                double dy = screenY(series.getY(j), area, range) - touchY;
                double distance = dx * dx + dy * dy;
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new SeriesSelection(i, j, series.getX(j), series.getY(j));
                }
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch is only recorded, and unlike the library the view never pans or zooms,
        // whatever the renderer was set to.
        touched = true;
        touchX = event.getX();
        touchY = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only series lines and point marks are drawn; the library also draws axes, labels, grid,
        // legend and background, which this stub never does.
        float[] area = plotArea();
        double[] range = range();
        paint.setAntiAlias(renderer.isAntialiasing());
        canvas.save();
        canvas.clipRect(area[0], area[1], area[2], area[3]);
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            paint.setColor(seriesRenderer.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            for (int j = 1; j < series.getItemCount(); j++) {
                canvas.drawLine(screenX(series.getX(j - 1), area, range), screenY(series.getY(j - 1), area, range),
                        screenX(series.getX(j), area, range), screenY(series.getY(j), area, range), paint);
            }
            PointStyle style = seriesRenderer.getPointStyle();
            float size = renderer.getPointSize();
            if (style == null || size <= 0) {
                continue;
            }
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
            for (int j = 0; j < series.getItemCount(); j++) {
                float x = screenX(series.getX(j), area, range);
                float y = screenY(series.getY(j), area, range);
                if (style == PointStyle.SQUARE) {
                    canvas.drawRect(x - size, y - size, x + size, y + size, paint);
                } else {
                    canvas.drawCircle(x, y, size, paint);
                }
            }
        }
        canvas.restore();
    }

    /** left, top, right, bottom of the plot inside the renderer's margins (top, left, bottom, right). */
    private float[] plotArea() {
        int[] m = renderer.getMargins();
        float left = m != null && m.length > 1 ? m[1] : 0;
        float top = m != null && m.length > 0 ? m[0] : 0;
        float right = getWidth() - (m != null && m.length > 3 ? m[3] : 0);
        float bottom = getHeight() - (m != null && m.length > 2 ? m[2] : 0);
        return new float[]{left, top, Math.max(right, left + 1), Math.max(bottom, top + 1)};
    }

    /** minX, maxX, minY, maxY: the renderer's values where set, else the data's range. */
    private double[] range() {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                minX = Math.min(minX, series.getX(j));
                maxX = Math.max(maxX, series.getX(j));
                minY = Math.min(minY, series.getY(j));
                maxY = Math.max(maxY, series.getY(j));
            }
        }
        double[] r = {pick(renderer.getXAxisMin(), minX, 0), pick(renderer.getXAxisMax(), maxX, 1),
                pick(renderer.getYAxisMin(), minY, 0), pick(renderer.getYAxisMax(), maxY, 1)};
        if (!(r[1] > r[0])) {
            r[1] = r[0] + 1;
        }
        if (!(r[3] > r[2])) {
            r[3] = r[2] + 1;
        }
        return r;
    }

    private static double pick(double set, double data, double fallback) {
        if (!Double.isNaN(set)) {
            return set;
        }
        return Math.abs(data) == Double.MAX_VALUE ? fallback : data;
    }

    private static float screenX(double x, float[] area, double[] range) {
        return (float) (area[0] + (x - range[0]) / (range[1] - range[0]) * (area[2] - area[0]));
    }

    private static float screenY(double y, float[] area, double[] range) {
        return (float) (area[3] - (y - range[2]) / (range[3] - range[2]) * (area[3] - area[1]));
    }
}
