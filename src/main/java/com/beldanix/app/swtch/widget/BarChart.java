/*
 * Draws a single horizontal bar: a full-size background rectangle, a filled part whose length is
 * lineValue's share of totalValue, and a text label drawn on top. Callers pass the values through
 * setChartValue, and onDraw reads them on every draw. onMeasure caps the height at the chart_hight
 * dimension while the width follows the parent.
 */
package com.beldanix.app.swtch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.beldanix.app.swtch.R;

public class BarChart extends View {
    private static final String TAG = BarChart.class.getSimpleName();
    private Context context;
    private Rect chartRect;
    private Paint line;
    private Paint bgLine;
    private Paint linkValueText;
    private float lineValue;
    private float totalValue;
    private String valueText;

    /**
     * Both constructors set the same defaults and paints and then call init, which needs the
     * context field to be assigned first.
     */
    public BarChart(Context context) {
        super(context);
        this.context = context;
        chartRect = new Rect();
        bgLine = new Paint();
        line = new Paint();
        linkValueText = new Paint();
        lineValue = 00;
        totalValue = 00;
        valueText = "";
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        chartRect = new Rect();
        bgLine = new Paint();
        line = new Paint();
        linkValueText = new Paint();
        lineValue = 00;
        totalValue = 00;
        valueText = "";
        init();
    }

    private void init() {
        bgLine.setStyle(Paint.Style.FILL);
        bgLine.setColor(Color.parseColor("#F5F5F5"));
        bgLine.setAntiAlias(true);
        line.setStyle(Paint.Style.FILL);
        line.setColor(Color.parseColor("#DADFEA"));
        line.setAntiAlias(true);
        //Link Value Text
        linkValueText.setColor(Color.parseColor("#64708B"));
        linkValueText.setTextAlign(Paint.Align.LEFT);
        // The text size comes from the chart_text dimension resource, which getDimension returns
        // in pixels.
        linkValueText.setTextSize(context.getResources().getDimension(R.dimen.chart_text));
        linkValueText.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        float width = getWidth();
        // Gives pixels per unit of value: for a width of 300 and a totalValue of 60, step is 5, so
        // a lineValue of 12 fills 60 pixels from the left.
        float step = width / totalValue;
        int bottom = chartRect.bottom;
        int top = chartRect.top;
        float bgLineRight = width;
        float bgLineLeft = 0.0f;
        float bgLineTop = 0.0f;
        float bgLineBottom = height;
        // The background is drawn first, so the value bar and then the text paint over it.
        canvas.drawRect(bgLineLeft, bgLineTop, bgLineRight, bgLineBottom, bgLine);
        float lineRight = step * lineValue;
        float lineLeft = 0.0f;
        float lineTop = 0.0f;
        float lineBottom = height;
        canvas.drawRect(lineLeft, lineTop, lineRight, lineBottom, line);
        //마지막으로 Text를 그려준다.
        float textX = height / 6.0f;
        float textY = height / 1.4f;
        canvas.drawText(valueText, textX, textY, linkValueText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is discarded. The chart_hight dimension, truncated to an int,
        // becomes an AT_MOST limit, so the view is never taller than that resource.
        heightMeasureSpec = (int) context.getResources().getDimension(R.dimen.chart_hight);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only stores the three values and does not call invalidate, so the bar changes at the next
     * redraw.
     */
    public void setChartValue(float totalValue, float lineValue, String valueText) {
        this.totalValue = totalValue;
        this.lineValue = lineValue;
        this.valueText = valueText;
    }
}
