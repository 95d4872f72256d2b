/*
 * Turns raw touches into click, double-click, long-press and secondary-click callbacks on a
 * PageViewTouchAreaListener. onTouch feeds every event to a GestureDetector with long press and
 * both drag directions enabled, and the detector calls the inner TouchListener. TouchListener
 * keeps the previous click's time and position to tell double clicks from single ones.
 * setTouchListener removes the old wrapper before adding a new one, so this area registers at most
 * one with the detector. Hover events are never consumed.
 */
package com.velnenor.home.ui.pageview;

import android.content.Context;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.util.GestureDetector;

public final class PageViewTouchArea extends TouchArea {

    private final class TouchListener extends GestureDetector.GestureAdapter {

        private final PageViewTouchAreaListener mListener;

        private long mLastClickTime = -1;

        private float mLastClickX;

        private float mLastClickY;

        public TouchListener(final PageViewTouchAreaListener listener) {
            mListener = listener;
        }

        @Override
        public final void onClick(final float x, final float y, final TouchEvent event) {
            boolean isDoubleClick = false;
            long eventTime = event.mMotionEvent.getEventTime();

            // A double click needs a previous click, and the gap between them must lie between 40
            // ms and the platform double tap timeout. For example, clicks at 1000 and 1150 give
            // 150, which counts when the timeout is 300.
            if (mLastClickTime != -1) {
                long elapsedTime = eventTime - mLastClickTime;
                isDoubleClick = elapsedTime >= 40 && elapsedTime <= DOUBLE_CLICK_MAX_TIME_MS;
            }

            if (isDoubleClick) {
                float mx = mLastClickX - x;
                float my = mLastClickY - y;
                // Squared distances are compared, so no square root is needed. With a slop of 10
                // (squared 100), an offset of 6 and 6 gives 72, which still counts as a double
                // click.
                isDoubleClick = mx * mx + my * my < mDoubleClickTouchSlopSquare;
            }

            if (isDoubleClick) {
                // An unhandled double click is reported as a click
                if (mListener != null && !mListener.onDoubleClick()) {
                    mListener.onClick(event.mX, event.mY);
                }
            } else {
                if (mListener != null) {
                    mListener.onClick(event.mX, event.mY);
                }
            }

            // The click is stored even after a double click, so a quick third tap can pair with
            // the second as another double click.
            mLastClickTime = eventTime;
            mLastClickX = x;
            mLastClickY = y;
        }

        @Override
        public final boolean onLongPress() {
            if (mListener != null) {
                mListener.onLongPress();
                // The long press counts as consumed whenever a listener is set, whatever the
                // listener returns.
                return true;
            }
            return false;
        }

        @Override
        public final void onSecondaryClick(final TouchEvent event) {
            if (mListener != null) {
                mListener.onSecondaryClick(event.mX, event.mY);
            }
        }
    }

    static final int DOUBLE_CLICK_MAX_TIME_MS = ViewConfiguration.getDoubleTapTimeout();

    private final GestureDetector mGestureDetector;

    private TouchListener mTouchListener;

    int mDoubleClickTouchSlopSquare;

    public PageViewTouchArea(final Scene scene) {
        super(scene, (byte) 0);

        mGestureDetector = createGestureDetector(scene.getContext());
        initDoubleClickTouchSlop();
    }

    public PageViewTouchArea(final Scene scene, final byte unused) {
        super(scene);

        mGestureDetector = createGestureDetector(scene.getContext());
        initDoubleClickTouchSlop();
    }

    private void initDoubleClickTouchSlop() {
        int scaledDoubleClickTouchSlop = ViewConfiguration.get(
                mScene.getContext()).getScaledDoubleTapSlop();
        // The slop is squared once here so the check in onClick can use the squared distance.
        mDoubleClickTouchSlopSquare =
                scaledDoubleClickTouchSlop * scaledDoubleClickTouchSlop;
    }

    private static GestureDetector createGestureDetector(final Context context) {

        GestureDetector gestureDetector = new GestureDetector(context);
        gestureDetector.setLongPressEnabled();
        gestureDetector.setVerticalDraggingEnabled();
        gestureDetector.setHorizontalDraggingEnabled();

        return gestureDetector;
    }

    public final void setTouchListener(final PageViewTouchAreaListener listener) {
        if (mTouchListener != null) {
            mGestureDetector.removeGestureListener(mTouchListener);
        }

        if (listener != null) {
            mTouchListener = new TouchListener(listener);
            mGestureDetector.addGestureListener(mTouchListener);
        } else {
            mTouchListener = null;
        }
    }

    @Override
    public final boolean onTouch(final int pointerId, final boolean inside, final float sceneX,
            final float sceneY, final TouchEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Every touch is reported as consumed, even after the gesture detector has handled it.
        return true;
    }

    // TouchHover is not used by PageView
    @Override
    public final boolean onHover(final int cursorId, final boolean inside, final float sceneX,
            final float sceneY, final TouchEvent event) {
        return false;
    }
}
