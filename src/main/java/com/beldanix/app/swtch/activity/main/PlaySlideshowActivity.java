/*
 * Shows stored gallery photos one after another. onCreate loads the photo names from
 * SharedPrefUtil and shows the first one. While the screen is resumed, a Handler runs a
 * self-reposting task every SLIDESHOW_DELAY milliseconds that moves to the next index, wrapping to
 * the start. onPause cancels the task and drops the handler, and mCurrentPos keeps its value so
 * the slideshow resumes from the current photo.
 */
package com.beldanix.app.swtch.activity.main;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.io.File;
import java.util.ArrayList;

public class PlaySlideshowActivity extends BaseActivity {
    private static final String TAG = PlaySlideshowActivity.class.getSimpleName();

    /**
     * Delay in milliseconds between images: 2000 means each photo stays for two seconds.
     */
    static int SLIDESHOW_DELAY = 2000;

    private ImageView imageView;

    private boolean isMain = false;
    /**
     * Photo names, resolved as files under the "gallery" folder when shown.
     */
    private ArrayList<String> mList = new ArrayList<String>();
    /**
     * Index of the photo on screen; kept across pause and resume.
     */
    int mCurrentPos = 0;
    private ImageButton btnTopGallery;

    /**
     * Non-null only between onResume and onPause.
     */
    private Handler mHandler = null;
    private Runnable mRunner = null;

    private void getData() {
        SharedPrefUtil.PhotoData data = SharedPrefUtil.getPhotoData(this);
        mList.clear();
        mList.addAll(data.photos);
    }

    private void showImage(int position) {
        // With no photos stored there is nothing to show.
        if (position >= mList.size()) {
            return;
        }
        // If the file cannot be resolved, the previous image stays on screen.
        File file = LocalFileUtil.getReadFile(this, "gallery", mList.get(position));
        if (file != null) {
            Drawable img = Drawable.createFromPath(file.getAbsolutePath());
            imageView.setImageDrawable(img);
        }
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle(getString(R.string.gallery_detail_title));
        imageView = findViewById(R.id.image);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_slideshow);
        setDrawerLayoutLock();
        // init() must run before showImage() because it looks up imageView.
        init();
        getData();
        showImage(mCurrentPos);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the pending task stops the slideshow while paused; a fresh handler and task are
        // made on the next resume.
        if (mHandler != null && mRunner != null) {
            mHandler.removeCallbacks(mRunner);
        }

        mHandler = null;
        mRunner = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mHandler = new Handler();
        Runnable runner = new Runnable() {
            @Override
            public void run() {

                // Wrap example with 3 photos: index 2 becomes 3, which is at least the size, so it
                // resets to 0. With no photos the index stays 0, showImage returns early and the
                // task keeps rescheduling.
                mCurrentPos++;
                if (mCurrentPos >= mList.size())
                    mCurrentPos = 0;

                showImage(mCurrentPos);
                // The task posts itself again, so it runs until onPause removes it.
                mHandler.postDelayed(this, SLIDESHOW_DELAY);
            }
        };
        // The first step waits a full delay, so the image already shown stays for two seconds
        // before changing.
        mHandler.postDelayed(runner, SLIDESHOW_DELAY);

        mRunner = runner;
    }
}
