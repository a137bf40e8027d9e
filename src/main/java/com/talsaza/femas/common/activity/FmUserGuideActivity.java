/*
 * Shows a full-screen ViewPager of guide images whose drawable resource ids arrive in the
 * PARAMS_KEY_IMAGE_RES int-array extra. The skip button, hidden on the last page, and a tap on the
 * last image both set RESULT_OK and finish, returning to the caller's onActivityResult. Back steps
 * to the previous page and leaves the activity only from the first.
 */
package com.talsaza.femas.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talsaza.femas.common.R;

public class FmUserGuideActivity extends FmBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public static final String PARAMS_KEY_IMAGE_RES = "image_res_ids";

    private ViewPager mViewPager;
    private Button mSkipButton;
    private int[] mGuideImageResIds;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Starting at 0 means a missing pager falls through to the default back handling.
        int curPosition = 0;
        if (mViewPager != null) {
            curPosition = mViewPager.getCurrentItem();
        }
        if (curPosition > 0) {
            mViewPager.setCurrentItem(curPosition - 1, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra must be present: its length sets the offscreen limit, the page count and the
        // last-page checks.
        mGuideImageResIds = intent.getIntArrayExtra(PARAMS_KEY_IMAGE_RES);

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        // With the limit equal to the page count, every page stays instantiated once created.
        mViewPager.setOffscreenPageLimit(mGuideImageResIds.length);
        mViewPager.addOnPageChangeListener(this);

        mSkipButton = findViewById(R.id.userguide_btn_skip);
        mSkipButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Example with three images: position 2 hides the skip button, positions 0 and 1 show it.
        mSkipButton.setVisibility(position == mGuideImageResIds.length - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int setContentView() {
        return R.layout.fm_activity_userguide;
    }

    PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 释放图片，避免OOM
            if(object instanceof ImageView){
                // Recycles the page's bitmap when the pager drops the page, skipping one already
                // recycled.
                ImageView imageView = (ImageView) object;
                final Drawable drawable = imageView.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mGuideImageResIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity check works because instantiateItem returns the ImageView itself as the
            // page key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView imageView = new ImageView(FmUserGuideActivity.this);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(mGuideImageResIds[position]);
            // Only the last page is tappable, giving a second way out besides the skip button.
            if (mGuideImageResIds.length - 1 == position) {
                imageView.setOnClickListener(FmUserGuideActivity.this);
            }
            container.addView(imageView);
            return imageView;
        }
    };
}
