/*
 * Pages through images while leaving multi-finger touches to the child. With more than one pointer
 * the pager never intercepts, and ViewPager's own drag check asks the child's
 * canScrollHorizontally before it flips a page.
 */
package com.pelderex.imdt.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片翻页：双指缩放时不拦截；放大的图片能平移时（PinchImageView.canScrollHorizontally）不翻页
 */
public class PinchImageViewPager extends ViewPager {

    public PinchImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event to the child instead of failing the touch dispatch.
            return false; //多指切换时 ViewPager 的 pointer index 越界
        }
    }
}
