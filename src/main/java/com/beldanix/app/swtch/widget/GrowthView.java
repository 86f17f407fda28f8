/*
 * Plots a growth reference band from a GrowthGraphResponse: an upper and a lower standard curve
 * over months, with the area between them filled by a vertical gradient. Callers set chartList,
 * isWeight, the axis ranges, the margins and dp through public fields. onDraw reads these fields
 * on every draw and draws nothing while chartList is null. Each value maps its month to x and its
 * chosen max or min to y, inside the area left by the margins.
 */
package com.beldanix.app.swtch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.beldanix.app.swtch.data.net.model.GrowthGraphResponse;

import java.nio.FloatBuffer;

public class GrowthView extends RelativeLayout {
    private static final String TAG = GrowthView.class.getSimpleName();
    private Context context;
    public GrowthGraphResponse chartList = null;
    public boolean isWeight = true;
    /**
     * Axis ranges in data units, with x in months. xMax must differ from xMin, and yMax from yMin,
     * because each gap is used as a divisor.
     */
    public float xMax = 37;
    public float xMin = 0;
    public float yMax = 20;
    public float yMin = 0;
    private Paint mPaint;
    private Paint mFill;
    /**
     * Margins in pixels, in the order top, left, bottom, right, matching the indexes used in
     * onDraw.
     */
    public int[] margins = { 0, 0, 0, 0 };
    /**
     * Pixels per dp, used to scale the stroke widths. Left at 1, the curve strokes are 2 pixels
     * wide.
     */
    public float dp = 1.f;

    public GrowthView(Context context) {
        super(context);
        this.context = context;
        mPaint = new Paint();
        mFill = new Paint();
    }

    public GrowthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mPaint = new Paint();
        mFill = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chartList == null) return;

        int TOP = 0;
        int LEFT = 1;
        int BOTTOM = 2;
        int RIGHT = 3;

        float marginTop = margins[TOP];
        float marginLeft = margins[LEFT];
        float marginBottom = margins[BOTTOM];
        float marginRight = margins[RIGHT];
        // The chart size is the canvas size minus the margins. After the translate below, (0,0) is
        // the chart's top-left corner.
        float chart_w = canvas.getWidth() - marginLeft - marginRight;
        float chart_h = canvas.getHeight() - marginTop - marginBottom;

        canvas.translate(marginLeft, marginTop);

        float xGap = xMax - xMin;
        float yGap = yMax - yMin;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2*dp);

        // Each segment takes four floats, so each buffer holds at most 75 segments, and more
        // points would overflow it. drawLines later receives the whole backing array.
        FloatBuffer maxLineList = FloatBuffer.allocate(300);
        float lastMax_y = 0; float lastMin_y = 0; float lastMax_x = 0; float lastMin_x = 0;

        FloatBuffer minLineList = FloatBuffer.allocate(300);
        Float lastMax = null; Float lastMin = null;
        for (int i = 0; i < chartList.values.size(); i++) {
            GrowthGraphResponse.Value value = chartList.values.get(i);
            // Maps a month to pixels: with xMin 0, xMax 37 and a chart width of 370, month 12
            // lands at x 120.
            float x = (value.month.intValue() - xMin) / xGap * chart_w;

            Float maxValue = isWeight ? value.stdMaxWeight : value.stdMaxHeight;
            Float minValue = isWeight ? value.stdMinWeight : value.stdMinHeight;
            if (maxValue != null) {
                // This value is measured upward from the chart bottom, so points are placed at
                // chart_h minus it. With yMin 0, yMax 20 and a height of 200, a value of 8 gives
                // 80, drawn 120 pixels from the top.
                float max = (maxValue - yMin) / yGap * chart_h;
                // A segment is added only from the previous non-null point, so a null value is
                // bridged by one line to the next present value.
                if (lastMax != null) {
                    maxLineList.put(lastMax_x);
                    maxLineList.put(chart_h - lastMax_y);
                    maxLineList.put(x);
                    maxLineList.put(chart_h - max);
                }
                lastMax = maxValue;
                lastMax_y = max;
                lastMax_x = x;
            }

            if (minValue != null) {
                float min = (minValue - yMin) / yGap * chart_h;
                if (lastMin != null) {
                    minLineList.put(lastMin_x);
                    minLineList.put(chart_h - lastMin_y);
                    minLineList.put(x);
                    minLineList.put(chart_h - min);
                }
                lastMin = minValue;
                lastMin_y = min;
                lastMin_x = x;
            }
        }

        Path path = new Path();
        boolean moveTo = true;
        // The bounds start at the chart bottom and top, so the gradient always spans at least the
        // full height. Only values outside the y range widen it.
        float pathMaxValue = chart_h;
        float pathMinValue = 0;
        // The fill outline runs forward along the max curve, then back along the min curve
        // starting from the last value. close joins the two ends into one polygon.
        for (int i = 0; i < chartList.values.size(); i++) {
            GrowthGraphResponse.Value value = chartList.values.get(i);
            float x = (value.month.intValue() - xMin) / xGap * chart_w;
            Float maxValue = isWeight ? value.stdMaxWeight : value.stdMaxHeight;

            if (maxValue != null) {
                float max = (maxValue - yMin) / yGap * chart_h;
                // The first non-null max starts the path, and every later max extends it.
                if (moveTo) {
                    moveTo = false;
                    path.moveTo(x, chart_h - max);
                } else {
                    path.lineTo(x, chart_h - max);
                }
                if (max > pathMaxValue) {
                    pathMaxValue = max;
                }
            }
        }

        for (int i = chartList.values.size() - 1; i >= 0; i--) {
            GrowthGraphResponse.Value value = chartList.values.get(i);
            float x = (value.month.intValue() - xMin) / xGap * chart_w;
            Float minValue = isWeight ? value.stdMinWeight : value.stdMinHeight;

            if (minValue != null) {
                float min = (minValue - yMin) / yGap * chart_h;
                path.lineTo(x, chart_h - min);
                if (min < pathMinValue) {
                    pathMinValue = min;

                }
            }
        }
        path.close();

        mFill.setStrokeWidth(0);
        mFill.setStyle(Paint.Style.FILL);
        // The gradient runs from the top color to the bottom color between these two y positions
        // and is clamped beyond them.
        Shader mShader = new LinearGradient(0, chart_h-pathMaxValue, 0, chart_h-pathMinValue,
                Color.parseColor("#AA649CC5"),
                Color.parseColor("#AAF5BCBA"),
                Shader.TileMode.CLAMP);
        mFill.setShader(mShader);
        // The fill is drawn before the lines, so both curves stay visible on top of it.
        canvas.drawPath(path, mFill);

        mPaint.setColor(Color.parseColor("#649CC5"));
        canvas.drawLines(maxLineList.array(), mPaint);
        mPaint.setColor(Color.parseColor("#F5BCBA"));
        canvas.drawLines(minLineList.array(), mPaint);

        mPaint.setStrokeWidth(4*dp);
        mPaint.setColor(Color.parseColor("#0000FF"));
    }
}
