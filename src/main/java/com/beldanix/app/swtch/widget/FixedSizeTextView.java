/*
 * Keeps text sizes from following the user's font-scale setting. InitScale stores the ratio of
 * scaledDensity to density in a static field. Each new view divides its resolved text size by that
 * ratio, so InitScale must run before any views are inflated.
 */
package com.beldanix.app.swtch.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FixedSizeTextView extends AppCompatTextView {
    public static float scale = 1.f;

    public static void InitScale(Activity context) {

        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // With a density of 2 and a scaledDensity of 2.6 (font scale 1.3), scale is 1.3. A text
        // size that resolves to 26 px then becomes 20 px, the size it would have at font scale 1.
        scale = scaledDensity / density;

        Log.i("FixedSizeTextView", "init: density: " + density);
        Log.i("FixedSizeTextView", "init: scaledDensity: " + scaledDensity);
        Log.i("FixedSizeTextView", "init: scale: " + scale);
    }

    public FixedSizeTextView(Context context) {
        this(context, null);
    }

    public FixedSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("FixedSizeTextView", "setTextSize: scale: " + scale);
        Log.i("FixedSizeTextView", "setTextSize: textSize: " + getTextSize());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() / scale);
    }

    public FixedSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.i("FixedSizeTextView", "setTextSize: scale: " + scale);
        Log.i("FixedSizeTextView", "setTextSize: textSize: " + getTextSize());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() / scale);
    }
}
