/*
 * Clips an image view to a shape that a subclass supplies through getPath. onDraw asks for the
 * path only when none is cached, clips the canvas to it while the image draws, and then restores
 * the canvas. invalidatePath drops the cached path, and onLayout calls it whenever the bounds
 * change, so a subclass builds its path once per size.
 */
package com.beldanix.app.swtch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public abstract class PathImageView extends AppCompatImageView {

    private DisplayMetrics mMetrics;
    private float mDensity;

    public PathImageView(Context context) {
        super(context);
        init(context);
    }

    public PathImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PathImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
        mDensity = mMetrics.density;
    }

    /**
     * Pixels per dp from the display metrics, the same value that onDraw passes to getPath.
     */
    protected final float getDensity() {
        return mDensity;
    }

    private Path mPath = null;

    /**
     * Call this when the shape depends on state that has changed; the next draw rebuilds the path.
     */
    public void invalidatePath() {
        mPath = null;
        invalidate();
    }

    @NonNull
    protected abstract Path getPath(Canvas canvas, float density);

    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        //save off the existing count of the canvas
        int cnt = canvas.save();
        // calculate the path
        if (mPath == null) {
            mPath = getPath(canvas, mMetrics.density);

        }
        // The clip must come after save, so that restoreToCount below removes it and later drawing
        // outside this view is not clipped.
        canvas.clipPath(mPath);

        // continue drawing with the clip in place
        super.onDraw(canvas);

        // restore the canvas to its state before we played with the clip
        canvas.restoreToCount(cnt);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a change of bounds drops the path, so a layout pass at the same size keeps the
        // cached shape.
        if (changed) {
            invalidatePath();
        }
    }
}
