/*
 * Scroll view that the user cannot drag. It is placed at a fraction of its scroll range, given by
 * the scrollFraction attribute and applied 100 ms after construction.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.bridemex.radarbot.R;

public class AutoScrollView extends ScrollView
{
    private float scrollFraction;

    public AutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        scrollFraction = 0.f;
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.AutoScrollView);
        if (types != null) {
            try {
                scrollFraction = types.getFloat(R.styleable.AutoScrollView_scrollFraction, scrollFraction);
            }
            finally {
                types.recycle();
            }
        }

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Defer scrollTo to a moment when layout is hopefully finished
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setScrollPosition(scrollFraction);
            }
        }, 100);
    }

    /**
     * Never intercepts, so children receive every touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Refusing ACTION_DOWN means the rest of that gesture is not delivered here, so touches never
     * scroll the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            return false;
        }

        return super.onTouchEvent(ev);
    }

    public void setScrollPosition(float ratio)
    {
        int parentHeight = getHeight();
        final int count = getChildCount();
        // The range is the last child's bottom minus the view height; with no children it is zero.
        // Example: bottom 1500 and height 1000 give a range of 500, and ratio 0.4 scrolls to 200.
        final int limit = count != 0 ? getChildAt(count - 1).getBottom() - parentHeight : 0;
        int position = (int)(limit * ratio);
        scrollTo(getScrollX(), position);
    }
}
