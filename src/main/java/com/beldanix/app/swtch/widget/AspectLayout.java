/*
 * Sizes a RelativeLayout so that it keeps a width-to-height ratio taken from XML attributes or set
 * in code. setAttributes reads the ratio and the fit mode once, during construction. onMeasure
 * then rewrites one or both measure specs as EXACTLY sizes derived from that ratio before handing
 * them to RelativeLayout. Without a positive ratio the specs pass through unchanged, so the view
 * measures like a plain RelativeLayout.
 */
package com.beldanix.app.swtch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.beldanix.app.swtch.R;

public class AspectLayout extends RelativeLayout {
    private static final int FIT_WIDTH = 0;
    private static final int FIT_HEIGHT = 1;
    private static final int FIT_AUTO = 2;

    /**
     * Null means no ratio, and onMeasure then leaves the specs alone. Only positive values are
     * ever stored, because setAttributes and setAspectRatio both drop zero and negative input.
     */
    private Float mAspectRatio = null;
    /**
     * Holds one of the three FIT_ constants. Any other integer read from XML matches no branch in
     * onMeasure, so the layout then measures normally.
     */
    private int mFit = FIT_WIDTH;

    private void setAttributes(AttributeSet attrs, Context context) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectLayout);

        // Attributes are read by index 0 and 1, so the AspectLayout styleable must list the ratio
        // first and the fit mode second. The -1 default means an absent ratio fails the positive
        // check below and mAspectRatio stays null.
        float aspectRatio = a.getFloat(0, -1.0f);
        mFit = a.getInt(1, FIT_WIDTH);

        if (aspectRatio > 0) {
            mAspectRatio = aspectRatio;
        }

        a.recycle();
    }

    /**
     * With no attributes, the ratio stays null and the fit mode stays FIT_WIDTH until the setters
     * are called.
     */
    public AspectLayout(Context context) {
        super(context);
    }

    public AspectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs, context);
    }

    public AspectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs, context);
    }


    public final Float getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Null clears the ratio. A zero or negative value is ignored without changing state or
     * requesting layout.
     */
    public final void setAspectRatio(Float aspectRatio) {
        if (aspectRatio != null && aspectRatio <= 0)  {
            return;
        }
        this.mAspectRatio = aspectRatio;
        requestLayout();
    }

    /**
     * Only width or height can be chosen here, so FIT_AUTO is reachable only from XML. No layout
     * is requested, so the change takes effect at the next measure pass.
     */
    public final void setFitWidth(boolean fitWidth)  {
        mFit = fitWidth ? FIT_WIDTH : FIT_HEIGHT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is used as given and the height is derived from it: a width of 300 with a
        // ratio of 1.5 gives an exact height of 200, truncated by the int cast.
        if (mFit == FIT_WIDTH) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (mAspectRatio != null) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / mAspectRatio),
                        MeasureSpec.EXACTLY);
            }
        } else if (mFit == FIT_HEIGHT) {
            // The height is used as given and the width is derived from it: a height of 200 with a
            // ratio of 1.5 gives an exact width of 300.
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (mAspectRatio != null) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * mAspectRatio),
                        MeasureSpec.EXACTLY);
            }
        } else if (mFit == FIT_AUTO) {
            // calculate the max size which we can fit in
            if (mAspectRatio != null) {
                int availHeight = MeasureSpec.getSize(heightMeasureSpec);
                int availWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (availHeight > 0 && availWidth > 0) {
                    // Picks the largest box that fits both limits. With 400x300 available, the
                    // space ratio is about 1.33. A ratio of 2 is wider, so the width stays 400 and
                    // the height becomes 200. A ratio of 1 is narrower, so the height stays 300
                    // and the width becomes 300. A zero size in either spec skips the change.
                    if (mAspectRatio > (float)availWidth / (float)availHeight) {
                        int newHeight = (int) (availWidth / mAspectRatio);
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.EXACTLY);
                    } else {
                        int newWidth = (int) (availHeight * mAspectRatio);
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.EXACTLY);
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
