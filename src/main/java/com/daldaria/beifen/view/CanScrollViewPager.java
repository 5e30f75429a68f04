/*
 * A ViewPager whose swiping is switched by a flag, so the user cannot drag between pages while
 * code can still change the page.
 */
package com.daldaria.beifen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still changes pages.
 */
public class CanScrollViewPager extends ViewPager {

    /**
     * Read on every touch event, so changing it during a gesture takes effect from the next event
     * the pager gets.
     */
    private boolean canScroll = true;

    public CanScrollViewPager(Context context) {
        super(context);
    }

    public CanScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When false, the pager neither intercepts its children's touches nor handles its own, so
        // children still get them.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
