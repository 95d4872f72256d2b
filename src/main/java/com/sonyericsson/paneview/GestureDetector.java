/*
 * Turns a stream of MotionEvents into click, long-press, drag, fling and secondary-click callbacks
 * on a GestureListener, following one pointer at a time. onTouchEvent sends each action to a
 * handler. A down records the start point, starts a VelocityTracker and posts a delayed long-press
 * runnable. Moves past the touch slop pick a horizontal or vertical drag by the dominant axis, if
 * that axis is enabled. An up reports a click or a fling, and every path that ends a gesture goes
 * through handleTouchEnd, which resets the state and calls onTouchEnd.
 */
package com.sonyericsson.paneview;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class GestureDetector {
    /**
     * findPointerIndex returns -1 when the pointer id is not in the event, and handlers then
     * ignore that event.
     */
    private static final int ILLEGAL_POINTER_INDEX_VALUE = -1;
    private int mPointerId;
    /**
     * Guards mPointerId in handleTouchPointerUp; it is false between gestures, so a pointer-up
     * then triggers no restart.
     */
    private boolean mPointerIdIsInitialized = false;
    private int mLastX;
    private int mLastY;
    private int mStartX;
    private int mStartY;
    private GestureListener mGestureListener;
    private long mLongPressDelay;
    private boolean mEnableHorizontalDrag, mEnableVerticalDrag;
    /**
     * Squared slop, so startDragIfNeeded compares squared distances without a square root; for
     * example, a slop of 8 gives 64.
     */
    private int mTouchSlop2;
    private VelocityTracker mVelocityTracker;
    private TouchState mState;
    private Handler mHandler;
    /**
     * Makes onNotClickOrLongPress reach the listener at most once per gesture; handleTouchEnd
     * resets it.
     */
    private boolean mNotClickOrLongPressCalled;
    private Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if the touch is still CLICKED after the delay. When the listener accepts,
            // LONGPRESSED stops the up from reporting a click, and it stops later moves from
            // starting a drag.
            if (mState == TouchState.CLICKED && mGestureListener.onLongPress(mStartX, mStartY)) {
                mState = TouchState.LONGPRESSED;
            }
        }
    };

    public interface GestureListener {
        public void onNotClickOrLongPress();

        public void onClick(int x, int y);

        public boolean onLongPress(int x, int y);

        public void onHorizontalDrag(int dx);

        public void onVerticalDrag(int dy);

        public void onFling(float velocityX, float velocityY);

        public void onTouchStart(int x, int y);

        public void onTouchEnd();

        public void onSecondaryClick(int x, int y);
    }

    private enum TouchState {

        RESTING,
        CLICKED,
        LONGPRESSED,
        DRAGGING_HORIZONTALLY,
        DRAGGING_VERTICALLY,
        /**
         * Moved past the slop, but along an axis whose drag is disabled; later moves are still
         * checked, so the gesture can become a drag.
         */
        NON_ACTIVE_DRAG

    };

    public GestureDetector(GestureListener gestureListener, int touchSlop, long longPressDelay) {
        mGestureListener = gestureListener;
        mTouchSlop2 = touchSlop * touchSlop;
        mLongPressDelay = longPressDelay;
        mState = TouchState.RESTING;
        // The no-argument Handler binds to the Looper of the constructing thread, which is where
        // the long-press runnable will run.
        mHandler = new Handler();
    }

    public void setEnableHorizontalDrag(boolean enable) {
        mEnableHorizontalDrag = enable;
    }

    public void setEnableVerticalDrag(boolean enable) {
        mEnableVerticalDrag = enable;
    }

    /**
     * Only removes the pending runnable; the state stays CLICKED, so a later up still reports
     * onClick.
     */
    public void cancelLongPress() {
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    public void cancelTouch() {
        if (mState != TouchState.RESTING) {
            handleTouchEnd();
        }
    }

    public boolean isDragging() {
        return mState == TouchState.DRAGGING_HORIZONTALLY
                || mState == TouchState.DRAGGING_VERTICALLY;
    }

    public boolean isDraggingEnabled() {
        return mEnableHorizontalDrag || mEnableVerticalDrag;
    }

    public int getLastX() {
        return mLastX;
    }

    public int getLastY() {
        return mLastY;
    }

    /**
     * Always returns true, so the detector claims every event, including the ones it ignores.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(ev, ev.getPointerId(0));
                break;
            // Extra pointers are not tracked; only the first pointer's id is followed.
            case MotionEvent.ACTION_POINTER_DOWN:
                /*
                 * do nothing
                 */
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handleTouchPointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel and unknown actions end the gesture without a click or a fling.
            default:
                handleTouchEnd();
                break;
        }
        return true;
    }

    private void handleTouchDown(MotionEvent ev, final int pointerId) {
        int pointerIndex = ev.findPointerIndex(pointerId);
        if (pointerIndex != ILLEGAL_POINTER_INDEX_VALUE) {
            int newX = (int) ev.getX(pointerIndex);
            int newY = (int) ev.getY(pointerIndex);

            mGestureListener.onTouchStart(newX, newY);
            mPointerId = pointerId;
            mPointerIdIsInitialized = true;
            mLastX = newX;
            mLastY = newY;
            mStartX = newX;
            mStartY = newY;
            // Each down obtains a new tracker, and handleTouchEnd recycles it, so every down must
            // be paired with an end.
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(ev);
            mState = TouchState.CLICKED;
            mHandler.postDelayed(mLongPressRunnable, mLongPressDelay);
        }

    }

    private void handleTouchMove(MotionEvent ev) {
        int pointerIndex = ev.findPointerIndex(mPointerId);
        if (pointerIndex != ILLEGAL_POINTER_INDEX_VALUE) {
            int newX = (int) ev.getX(pointerIndex);
            int newY = (int) ev.getY(pointerIndex);

            // LONGPRESSED and the dragging states skip the slop test, so a long press never turns
            // into a drag.
            if (mState == TouchState.CLICKED || mState == TouchState.NON_ACTIVE_DRAG) {
                startDragIfNeeded(newX, newY);
            }

            if (mState == TouchState.DRAGGING_HORIZONTALLY) {
                // The delta is measured from the previous event, not from the start, so callers
                // get increments that sum to the total movement.
                int dx = newX - mLastX;
                onNotClickOrLongPress();
                mGestureListener.onHorizontalDrag(dx);
                // The velocity tracker is fed only at down, during drags and at up, so the fling
                // velocity reflects drag motion.
                mVelocityTracker.addMovement(ev);
            } else if (mState == TouchState.DRAGGING_VERTICALLY) {
                int dy = newY - mLastY;
                onNotClickOrLongPress();
                mGestureListener.onVerticalDrag(dy);
                mVelocityTracker.addMovement(ev);
            }
            // The last point is updated even when not dragging, so the first drag delta covers
            // only the step since the previous move.
            mLastX = newX;
            mLastY = newY;
        }
    }

    private void handleTouchUp(MotionEvent ev) {
        if (mState == TouchState.CLICKED) {
            mGestureListener.onClick(mStartX, mStartY);
        } else if (mState == TouchState.DRAGGING_HORIZONTALLY
                || mState == TouchState.DRAGGING_VERTICALLY) {

            mVelocityTracker.addMovement(ev);
            // A unit of 1000 makes velocities pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float vx = mVelocityTracker.getXVelocity();
            float vy = mVelocityTracker.getYVelocity();
            mGestureListener.onFling(vx, vy);
        }
        handleTouchEnd();
    }

    private void handleTouchPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        // Reported for every pointer-up, including the tracked pointer.
        mGestureListener
                .onSecondaryClick((int) ev.getX(pointerIndex), (int) ev.getY(pointerIndex));
        int pointerId = ev.getPointerId(pointerIndex);
        if (mPointerIdIsInitialized && pointerId == mPointerId) {
            // Picks another pointer that is still down: index 0 leaving gives index 1, and any
            // other index gives 0.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            int newPointerId = ev.getPointerId(newPointerIndex);

            // Ends the gesture, then restarts it from the remaining pointer's position, so the
            // listener sees onTouchEnd followed by onTouchStart, with a fresh start point, tracker
            // and long-press timer.
            handleTouchEnd();
            handleTouchDown(ev, newPointerId);
        }
    }

    private void handleTouchEnd() {
        // The long press is cancelled first so the runnable cannot fire on a finished gesture.
        mHandler.removeCallbacks(mLongPressRunnable);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mState = TouchState.RESTING;
        mPointerIdIsInitialized = false;
        mNotClickOrLongPressCalled = false;
        // Called last, after the state is reset, so the listener observes RESTING through
        // isDragging.
        mGestureListener.onTouchEnd();
    }

    private void startDragIfNeeded(int newX, int newY) {
        int dx = newX - mStartX;
        int dy = newY - mStartY;
        int dx2 = dx * dx;
        int dy2 = dy * dy;

        // Example with a slop of 8: start at (100,100) and a move to (110,104) give 100+16=116 >
        // 64, and dx2 > dy2, so the drag is horizontal if enabled. Ties go to vertical.
        if (dx2 + dy2 > mTouchSlop2) {
            mHandler.removeCallbacks(mLongPressRunnable);
            if (dx2 > dy2) {
                if (mEnableHorizontalDrag) {
                    mState = TouchState.DRAGGING_HORIZONTALLY;
                }
            } else {
                if (mEnableVerticalDrag) {
                    mState = TouchState.DRAGGING_VERTICALLY;
                }
            }

            // Neither axis is enabled for the dominant direction: the touch is no longer a click,
            // which is reported once.
            if (!isDragging()) {
                mState = TouchState.NON_ACTIVE_DRAG;
                onNotClickOrLongPress();
            }
        }
    }

    private void onNotClickOrLongPress() {
        if (!mNotClickOrLongPressCalled) {
            mGestureListener.onNotClickOrLongPress();
            mNotClickOrLongPressCalled = true;
        }
    }
}
