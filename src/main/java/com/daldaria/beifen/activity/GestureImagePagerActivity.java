/*
 * Shows the images listed in "intent_images" full screen in a swipeable pager, starting at
 * "intent_position" (default 0). A circle indicator is bound to the pager, and back finishes the
 * screen at once.
 */
package com.daldaria.beifen.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.GestureImagePagerAdapter;
import com.daldaria.beifen.view.viewpagerindicator.CirclePageIndicator;
import com.daldaria.beifen.view.viewpagerindicator.HackyViewPager;

/**
 * 描述：全屏浏览图片
 *
 */
public class GestureImagePagerActivity extends BaseActivityForPrivacy {

    private HackyViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_pager);
        // The caller must start this screen with extras, because getExtras returns null when the
        // intent carries none.
        Bundle bundle = getIntent().getExtras();
        String[] urls = bundle.getStringArray("intent_images");
        int position = bundle.getInt("intent_position", 0);
        viewPager = (HackyViewPager) findViewById(R.id.pager);
        GestureImagePagerAdapter adapter = new GestureImagePagerAdapter(urls,GestureImagePagerActivity.this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        // The indicator gets the same start position as the pager, so both show the same page when
        // the screen opens.
        pageIndicator.setCurrentItem(position);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking for a repeat count of 0 makes a held back key act only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)  {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
