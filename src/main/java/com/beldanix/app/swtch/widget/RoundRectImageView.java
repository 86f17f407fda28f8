package com.beldanix.app.swtch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Image view clipped to a rectangle with rounded corners of 8 dp.
 */
public class RoundRectImageView extends PathImageView {

    private static final float CORNER_RADIUS_DP = 8f;

    public RoundRectImageView(Context context) {
        super(context);
    }

    public RoundRectImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundRectImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    @Override
    protected Path getPath(Canvas canvas, float density) {
        Path path = new Path();
        float radius = CORNER_RADIUS_DP * density;
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        return path;
    }
}
