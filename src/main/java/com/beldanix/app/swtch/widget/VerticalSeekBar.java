/*
 * Turns a standard seek bar upright by swapping width and height when it is sized and measured,
 * and by rotating the canvas before the base class draws. Touches are mapped from Y to progress
 * here rather than in the base class. setOnSeekBarChangeListener keeps its own copy of the
 * listener so that onTouchEvent can send the start, change and stop callbacks itself. Each touch
 * value goes through setProgressAndThumb, which also redraws the thumb at the new value.
 */
package com.beldanix.app.swtch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar drawn upright: 0 at the bottom, max at the top. A touch turns its Y position into
 * progress and reports it to the listener as coming from the user.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    /**
     * Holds the same listener the base class gets, so onTouchEvent can call it directly with
     * fromUser set to true.
     */
    private SeekBar.OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the height as the width lets the base class lay out its horizontal track along
        // the view's long vertical side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured with swapped specs, so its result is swapped back to give the
        // upright size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees turns the base class's horizontal drawing so it runs upward, and
        // the translate by -height brings it back inside the view's bounds.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    /**
     * Sets the progress and moves the drawn thumb to it.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Calling onSizeChanged again with the current size makes the base class place the thumb
        // again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the touch point already sets the value
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Before layout the height can be zero, which would divide by zero below, so it
                // falls back to 1.
                int height = getHeight() > 0 ? getHeight() : 1;
                // Y grows downward, so the top gives max. With max 66 and height 660, a touch at y
                // 100 gives 66 - (int)(66 * 100 / 660) = 66 - 10 = 56.
                int progress = getMax() - (int) (getMax() * event.getY() / height);
                // Touches outside the bar give values beyond 0..max, so they are clamped. At y -20
                // the formula gives 66 + 2 = 68, which is clamped to 66.
                progress = Math.max(0, Math.min(getMax(), progress));
                setProgressAndThumb(progress);
                if (listener != null) {
                    listener.onProgressChanged(this, progress, true);
                    if (event.getAction() == MotionEvent.ACTION_UP) listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while the bar is enabled, including actions the switch does not
        // handle.
        return true;
    }
}
