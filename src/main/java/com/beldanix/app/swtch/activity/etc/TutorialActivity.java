/*
 * Shows a swipeable sequence of tutorial images with a row of page indicators and a close button
 * on the last page. init wires up the ViewPager and the indicator views. setupTutorial then loads
 * the images into mList from one of two resource arrays, chosen by whether callerActivity names
 * IntroActivity. Page changes pass from the pager listener into onPageSelected, which highlights
 * the matching indicator and shows the button only on the last page. Closing with the button
 * stores that the tutorial was shown; the Back key closes without storing it.
 */
package com.beldanix.app.swtch.activity.etc;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.GAActivity;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.util.ArrayList;

public class TutorialActivity extends GAActivity {

    private final static String TAG = TutorialActivity.class.getSimpleName();

    private ViewPager pager;

    /**
     * The page images in order. setupTutorial replaces this list, and the adapter reads the field
     * on each call, so it sees the new list.
     */
    private ArrayList<Drawable> mList = new ArrayList<>();
    private ListAdapter adapter;

    private Button nextBtn;

    /**
     * Indicator views in the container's child order; index i marks page i.
     */
    private ArrayList<ImageView> mPagerIndicator = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        init();
    }

    protected void init() {

        pager = findViewById(R.id.viewpager);
        adapter = new ListAdapter();
        pager.setAdapter(adapter);

        nextBtn = findViewById(R.id.btn_next_or_done);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened from TopActivity, finish is requested first. The flag below is still
                // written, because finish does not end this method.
                if (TopActivity.class.getName().equals(callerActivity)) {
                    finish();
                }

                // Written only on this button path, so leaving with Back does not mark the
                // tutorial as shown.
                SharedPrefUtil.setBoolean(
                        TutorialActivity.this,
                        "pigeon_app",
                        "is_tutorial_shown",
                        true);
                finish();
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                TutorialActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 获取指示器容器
        ViewGroup vgPagerIndicator = findViewById(R.id.pager_indicators);
        // The indicators are collected once, all unselected, before setupTutorial runs, because it
        // needs their count to cap the number of pages.
        for (int i = 0; i < vgPagerIndicator.getChildCount(); i++) {
            ImageView imageView = (ImageView) vgPagerIndicator.getChildAt(i);
            imageView.setSelected(false);
            mPagerIndicator.add(imageView);
        }

        // The adapter was attached while mList was empty, so it is notified after loading. Page 0
        // is then set, and its state is applied directly rather than left to the listener.
        setupTutorial();
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        onPageSelected(0);
    }

    private void onPageSelected(int position) {
        // Highlight only the indicator of the current page
        ViewGroup vgPagerIndicator = findViewById(R.id.pager_indicators);
        // The container and mPagerIndicator hold the same children, so the loop bound matches the
        // list size.
        for (int i = 0; i < vgPagerIndicator.getChildCount(); i++) {
            ImageView indicator = mPagerIndicator.get(i);
            indicator.setSelected(i == position);
        }

        // With 4 images, the button appears only at position 3, labelled with the close text.
        // Earlier pages hide it and clear its label.
        if (position == pager.getAdapter().getCount() - 1) {
            nextBtn.setVisibility(View.VISIBLE);
            nextBtn.setText(getString(R.string.close_btn));
        } else {
            nextBtn.setVisibility(View.GONE);
            nextBtn.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back consumes the key. When opened from IntroActivity it finishes the affinity
                // stack; otherwise it finishes only this screen.
                if (IntroActivity.class.getName().equals(callerActivity)) {
                    finishAffinity();
                } else {
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ListAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated with its image and added to the container. The view itself is
            // returned as the page key, which isViewFromObject compares and destroyItem removes.
            View view = LayoutInflater.from(TutorialActivity.this).inflate(R.layout.tutorial_item, container, false);
            ImageView imageView = view.findViewById(R.id.image_photo);
            imageView.setImageDrawable(mList.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    protected void setupTutorial() {
        mList = new ArrayList<>();
        // 更新 tutorial 图片
        TypedArray imgs;
        // Any other caller, including a null one, gets the after-login images.
        if (IntroActivity.class.getName().equals(callerActivity)) {
            // 显示登录前导游
            imgs = getResources().obtainTypedArray(R.array.tutorial_images);
        } else {
            // 显示登录后导游
            imgs = getResources().obtainTypedArray(R.array.tutorial_images_after_login);
        }

        int index = 0;
        // The number of pages is the smaller of the array length and the indicator count: 5
        // entries and 4 indicators give 4 pages.
        while (index < imgs.length() && index < mPagerIndicator.size()) {
            // Resolve the drawable by the file name of the array entry
            String imgUrl = imgs.getString(index);
            // Only the file name without its extension is kept, so "res/drawable/step_1.png"
            // becomes "step_1". That name must match a drawable in this package, and the file name
            // needs a dot, because the cut ends at the last one.
            int start = imgUrl.lastIndexOf('/');
            String fileName = imgUrl.substring(start + 1);
            int end = fileName.lastIndexOf('.');
            String resName = fileName.substring(0, end);

            int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
            Drawable drawable = getResources().getDrawable(resId);
            mList.add(drawable);
            index++;
        }
        // The TypedArray is recycled once every needed entry has been read.
        imgs.recycle();

        // Indicators beyond the loaded pages are removed from the layout, so the row shows one
        // indicator per page.
        for (int i = 0; i < mPagerIndicator.size(); i++) {
            View indicator = mPagerIndicator.get(i);
            if (i < mList.size()) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }
}
