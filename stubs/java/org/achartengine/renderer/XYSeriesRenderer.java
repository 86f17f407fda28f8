// Plain stand-in for the charting library's XYSeriesRenderer, with the called members only.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private boolean fillPoints;
    private PointStyle pointStyle;
    private float pointStrokeWidth = 1f;
    /**
     * The stroke and the chart-value settings below are only stored, so the stub's view draws
     * solid lines and no values, whatever is set.
     */
    private BasicStroke stroke;
    private boolean displayChartValues;
    private boolean displayBoundingPoints = true;
    private float chartValuesSpacing = 100f;
    private int displayChartValuesDistance = 100;
    private float chartValuesTextSize = 10f;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public void setDisplayBoundingPoints(boolean displayBoundingPoints) {
        this.displayBoundingPoints = displayBoundingPoints;
    }

    public void setChartValuesSpacing(float chartValuesSpacing) {
        this.chartValuesSpacing = chartValuesSpacing;
    }

    public void setDisplayChartValuesDistance(int displayChartValuesDistance) {
        this.displayChartValuesDistance = displayChartValuesDistance;
    }

    public void setChartValuesTextSize(float chartValuesTextSize) {
        this.chartValuesTextSize = chartValuesTextSize;
    }

    /** Used by GraphicalView. */
    public int getColor() {
        return color;
    }

    /** Used by GraphicalView. */
    public float getLineWidth() {
        return lineWidth;
    }

    /** Used by GraphicalView. */
    public boolean isFillPoints() {
        return fillPoints;
    }

    /** Used by GraphicalView. */
    public PointStyle getPointStyle() {
        return pointStyle;
    }

    /** Used by GraphicalView. */
    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }
}
