// Plain stand-in for the charting library's XYMultipleSeriesRenderer, with the called members only.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    private final Map<Double, String> yTextLabels = new LinkedHashMap<>();

    // NaN means "not set": GraphicalView then uses the data's range.
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private int[] margins = new int[]{20, 30, 10, 20}; // top, left, bottom, right
    private float pointSize = 3f;

    /**
     * From here to scale, each setting is only stored and no getter reads it, so the stub's view
     * draws no labels, titles, grid, legend, zoom buttons or background and ignores the click, pan
     * and zoom settings, all of which the library acts on.
     */
    private int xLabels = 5;
    private int yLabels = 5;
    private float labelsTextSize = 10f;
    private float chartTitleTextSize = 15f;
    private float axisTitleTextSize = 12f;
    private float chartValuesTextSize = 10f;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY; // one Y scale only
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private String textTypefaceName;
    private int textTypefaceStyle;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private boolean showGrid;
    private boolean showGridX;
    private boolean showGridY;
    private boolean showCustomTextGrid;
    private boolean showLegend = true;
    private boolean fitLegend;
    private int legendHeight;
    private boolean zoomButtonsVisible;
    private boolean zoomEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean externalZoomEnabled;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean clickEnabled;
    private int selectableBuffer = 15;
    private boolean antialiasing = true;
    private boolean inScroll;
    private double barSpacing;
    private int backgroundColor;
    private int marginsColor;
    private boolean applyBackgroundColor;
    private float scale = 1f;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    /**
     * Custom axis text labels are kept but never drawn here, while the library shows them at these
     * values.
     */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /**
     * The scale argument is ignored and one color is kept, whereas the library keeps a Y label
     * color per scale.
     */
    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setTextTypeface(String typefaceName, int style) {
        textTypefaceName = typefaceName;
        textTypefaceStyle = style;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowGridX(boolean showGrid) {
        showGridX = showGrid;
    }

    public void setShowGridY(boolean showGrid) {
        showGridY = showGrid;
    }

    public void setShowCustomTextGrid(boolean showGrid) {
        showCustomTextGrid = showGrid;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
        zoomYEnabled = enabledY;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        externalZoomEnabled = enabled;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Used by GraphicalView. */
    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    /** Used by GraphicalView. */
    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    /** Used by GraphicalView. */
    public double getXAxisMin() {
        return xAxisMin;
    }

    /** Used by GraphicalView. */
    public double getXAxisMax() {
        return xAxisMax;
    }

    /** Used by GraphicalView. */
    public double getYAxisMin() {
        return yAxisMin;
    }

    /** Used by GraphicalView. */
    public double getYAxisMax() {
        return yAxisMax;
    }

    /** Used by GraphicalView. */
    public int[] getMargins() {
        return margins;
    }

    /** Used by GraphicalView. */
    public float getPointSize() {
        return pointSize;
    }

    /** Used by GraphicalView. */
    public boolean isAntialiasing() {
        return antialiasing;
    }
}
