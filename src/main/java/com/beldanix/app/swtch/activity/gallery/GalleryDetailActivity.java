/*
 * Pages through the same stored photo list as the gallery grid, one GalleryDetailFragment per file
 * name, starting at the position passed in the launching intent. onCreate must run init before
 * getData, because init creates the adapter that addList notifies. When launched without the
 * "gallay" extra, a top-bar button opens GalleryActivity and closes this screen.
 */
package com.beldanix.app.swtch.activity.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.gallery.fragment.GalleryDetailFragment;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.util.ArrayList;

/**
 * 아기 갤러리 자세히 보기
 */
public class GalleryDetailActivity extends BaseActivity {
    private static final String TAG = GalleryDetailActivity.class.getSimpleName();
    private PhotoPagerAdapter pagerAdapter;

    private ImageButton btnTopGallery;
    private ArrayList<String> mList = new ArrayList<>();
    private ViewPager viewpager = null;
    private boolean isMain = false;

    @Override
    protected void init() {
        super.init();


        // finish() after moveActivity removes this screen from the back stack, so going back from
        // the gallery does not return here.
        if (getIntent().getStringExtra("gallay") == null) {
            btnTopGallery = topBtnViewGallery();
            btnTopGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moveActivity(GalleryActivity.class, null);
                    finish();
                }
            });
        }
        topLeftBackTitle(getString(R.string.gallery_detail_title));

        viewpager = findViewById(R.id.viewpager);
        // The adapter reads mList directly, so it starts with zero pages here and is filled later
        // by getData.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), GalleryDetailActivity.this);
        viewpager.setAdapter(pagerAdapter);

    }

    private void listener() {
        // 페이지 리스너
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Clears before copying so repeated calls never duplicate pages; notifyDataSetChanged makes
     * the pager re-read its count from mList.
     */
    private void addList(SharedPrefUtil.PhotoData photoData) {
        // 데이터 초기화
        mList.clear();
        for (int i = 0; i < photoData.photos.size(); i++) {
            mList.add(photoData.photos.get(i));
        }
        pagerAdapter.notifyDataSetChanged();
    }

    private void getData() {
        // List 데이터 불러오기
        addList(SharedPrefUtil.getPhotoData(GalleryDetailActivity.this));
        // Opens on the photo tapped in the gallery.
        viewpager.setCurrentItem(getIntent().getIntExtra("bundle_image_position_key", 0));
    }

    // 페이지 지정
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private Context context;

        public PhotoPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only the file name; FragmentStatePagerAdapter may destroy and
            // recreate these fragments while paging, calling this again for the same position.
            return GalleryDetailFragment.createInstance(mList.get(position));
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);
        setDrawerLayoutLock();

        init();
        listener();
        getData();
    }
}
