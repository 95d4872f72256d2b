package com.sonyericsson.home.layer.desktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that lets a listener see each touch event before its children do, and tells
 * a listener when its size changes.
 */
public class InterceptingRelativeLayout extends RelativeLayout {

    /**
     * Sees touch events before the children of the layout.
     */
    public interface OnInterceptTouchListener {
        /**
         * @return True to take the gesture from the children.
         */
        boolean onInterceptTouch(View view, MotionEvent event);
    }

    /**
     * Told when the layout's size changes.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldW, int oldH);
    }

    private OnInterceptTouchListener mOnInterceptTouchListener;

    private OnSizeChangedListener mOnSizeChangedListener;

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        mOnInterceptTouchListener = listener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mOnInterceptTouchListener != null
                && mOnInterceptTouchListener.onInterceptTouch(this, event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldW, oldH);
        }
    }
}
