package com.selvitec.bomtv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off. With swiping off, touches are neither intercepted nor
 * used for paging, so they reach the page's own views, while setCurrentItem still changes the page.
 */
public class SwipeSettingViewPager extends ViewPager {

    /**
     * Swiping is on until setSwipeEnabled(false) is called.
     */
    private boolean mSwipeEnabled = true;

    public SwipeSettingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is off, super is not consulted, so the pager never takes a gesture away
        // from its children.
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When swiping is off, no drag starts, and touches that reach the pager itself are not
        // consumed.
        return mSwipeEnabled && super.onTouchEvent(ev);
    }
}
