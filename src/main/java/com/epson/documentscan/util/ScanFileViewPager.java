/*
 * A ViewPager whose swiping can be switched off and whose page-change animation can be given a
 * fixed duration. Both touch overrides pass events to ViewPager only while mScrollMode is true. An
 * IllegalArgumentException thrown by ViewPager's touch handling is logged and treated as "not
 * handled". setDuration uses reflection to put a FixedSpeedScroller into ViewPager's private
 * mScroller field, so every later animated scroll uses the chosen time.
 */
package com.epson.documentscan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A type for switching screen based on gesture.
 */
public class ScanFileViewPager extends ViewPager {
    /**
     * Consulted only by the touch overrides. When false, gestures never reach ViewPager, but code
     * can still change pages.
     */
    private boolean mScrollMode = true;

    public ScanFileViewPager(Context context) {
        super(context);
    }

    public ScanFileViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Short-circuit: with mScrollMode false, super is never called and the event is left
            // to other views.
            return mScrollMode && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.d("ScanFileViewPager", "onInterceptTouchEvent: IllegalArgumentException: " + e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return mScrollMode && super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.d("ImageSelectorViewPager", "onTouchEvent: IllegalArgumentException: " + e);
            return false;
        }
    }

    public void setDuration(int duration) {
        try {
            // Replace ViewPager's private scroller with one that uses a fixed duration
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());
            scroller.setDuration(duration);
            field.set(this, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
    }


    public class FixedSpeedScroller extends Scroller {
        /**
         * Milliseconds; the 5000 default applies only until setDuration is called, and the outer
         * setDuration always calls it.
         */
        private int mDuration = 5000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is discarded, so a scroll started by ViewPager with its own
            // computed time still lasts mDuration.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setDuration(int time) {
            mDuration = time;
        }
    }

    /**
     * true restores normal swiping; false blocks all touch paging until called again.
     */
    public void setScrollMode(boolean mode) {
        mScrollMode = mode;
    }

}
