package com.beldanix.app.swtch.activity.photo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Spinner shown while CropView writes the cropped image. It has no title and a transparent
 * background, and neither an outside touch nor back closes it; the crop callback dismisses it.
 */
public class CropProgress extends Dialog {

    public CropProgress(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
