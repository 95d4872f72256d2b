/*
 * Holds the touch state and slop distances for a horizontal drag and forwards gesture event codes
 * to an optional listener. Both slop values derive from the system's scaled touch slop. The fields
 * are package-private so other classes in the package can read and set them; GoogleNowPage reads
 * mState, mLastX and mDragStartX.
 */
package com.velnenor.home;

import android.content.Context;
import android.view.ViewConfiguration;

public final class GoogleNowGestureDetector {

    private static final int DRAG_SLOP_MULTIPLIER = 8;
    protected static final class TouchState {
        public static final int RESTING = 1;
        public static final int PRESSED = 2;
        public static final int DRAGGING = 3;
        public static final int DISABLED_DRAG = 4;
        public static final int DISABLED_DRAG_OUTSIDE_DRAG_SLOP = 5;

        protected TouchState() {}

    }

    public static final class GestureEvent {
        public static final int PRESSED = 1;
        public static final int STARTED_DRAGGING = 2;
        public static final int DRAGGED = 3;
        public static final int STARTED_DISABLED_DRAG = 4;
        public static final int RELEASED = 5;
        public static final int CANCELED = 6;

        protected GestureEvent() {}
    }

    public interface GoogleNowGestureEventListener {
        void onGestureEvent(GoogleNowGestureDetector gestureDetector, int gestureType);
    }

    GoogleNowGestureEventListener mGestureEventListener;
    int mState;
    float mPressX;
    float mPressY;
    float mLastX;
    int mTouchSlopSq;
    boolean mDraggingOutsideDragSlop;
    int mDragSlop;
    float mDragStartX;

    public GoogleNowGestureDetector(Context context) {
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Example: a touch slop of 8 px gives mTouchSlopSq 64 and mDragSlop 8 × 8 = 64 px.
        mTouchSlopSq = touchSlop * touchSlop;
        mDragSlop = DRAG_SLOP_MULTIPLIER * touchSlop;
        mState = TouchState.RESTING;
    }

    /**
     * Returns to RESTING from any other state; already resting is a no-op.
     */
    final void handleTouchEnd() {
        if (mState == TouchState.RESTING) {
            return;
        }
        mState = TouchState.RESTING;
    }

    /**
     * Events are dropped while no listener is set, for example after GoogleNowPage.doDetach clears
     * it.
     */
    final void gestureEvent(int gestureType) {
        if (mGestureEventListener != null) {
            mGestureEventListener.onGestureEvent(this, gestureType);
        }
    }
}
