/*
 * Turns a stream of TouchEvent objects from one tracked pointer into higher-level gestures: press,
 * click, long press, drag, swipe, release, cancel and secondary click. onTouchEvent dispatches on
 * the masked action. handleTouchDown records the press origin, obtains a VelocityTracker and
 * schedules the long-press runnable; move events advance mState through the slop checks;
 * handleTouchEnd returns to RESTING and releases the tracker. Each step is reported twice, as
 * GestureListener callbacks and as integer GestureEvent codes sent to a single
 * GestureEventListener. mState is shared with LongPressRunnable, which runs later on mHandler.
 */
package com.velnenor.flix.util;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.TouchEvent;

import java.util.ArrayList;

public final class GestureDetector {

    /**
     * Receives the integer codes from GestureEvent, alongside the richer GestureListener
     * callbacks; only one is held, and each set call replaces the previous one.
     */
    public interface GestureEventListener {
        void onGestureEvent(int gestureEvent);
    }

    public interface GestureListener {
        void onSecondaryClick(TouchEvent event);
        /**
         * pressX and pressY are where the pointer went down, not where it was lifted; finalEvent
         * is the up event that completed the click.
         */
        void onClick(float pressX, float pressY, TouchEvent finalEvent);
        void onPress();
        void onReleased();
        boolean onLongPress(); // return true to mark the touch as long pressed
        void onDraggingStarted();
        void onDrag(float dx, float dy);
        /**
         * Velocities are in pixels per second and are delivered at the end of any drag, however
         * slow the final movement was.
         */
        void onSwipe(float vx, float vy);
    }

    /**
     * Empty default implementation; only onSecondaryClick, onClick and onLongPress can be
     * overridden, because the other methods are final.
     */
    public static class GestureAdapter implements GestureListener {
        @Override
        public void onSecondaryClick(TouchEvent event) {
        }

        @Override
        public void onClick(float pressX, float pressY, TouchEvent finalEvent) {
        }

        @Override
        public final void onPress() {
        }

        @Override
        public final void onReleased() {
        }

        @Override
        public boolean onLongPress() {
            // Returning false leaves the touch in PRESSED, so a later release can still produce a
            // click.
            return false;
        }

        @Override
        public final void onDraggingStarted() {
        }

        @Override
        public final void onDrag(float dx, float dy) {
        }

        @Override
        public final void onSwipe(float vx, float vy) {
        }
    }

    /**
     * Values for mState; RESTING means no pointer is being tracked.
     */
    protected static final class TouchState {
        public static final int RESTING = 1;
        public static final int PRESSED = 2;
        public static final int LONG_PRESSED = 3;
        public static final int DRAGGING = 4;

        /**
         * The pointer passed the touch slop, but only along an axis whose dragging is off, and has
         * not passed the drag slop; later moves can still switch this state to DRAGGING.
         */
        public static final int DISABLED_DRAG = 5;
        /**
         * Terminal until the touch ends: later moves make no more transitions, and release
         * produces neither a click nor a swipe.
         */
        public static final int DISABLED_DRAG_OUTSIDE_DRAG_SLOP = 6;

        protected TouchState() {
        }
    }

    public static final class GestureEvent {
        public static final int PRESSED = 1;
        public static final int LONG_PRESSED = 2;
        public static final int DRAGGED_INSIDE_TOUCH_SLOP = 3;
        public static final int STARTED_DRAGGING = 4;
        public static final int STARTED_DRAGGING_OUTSIDE_DRAG_SLOP = 5;
        public static final int DRAGGED = 6;
        public static final int STARTED_DISABLED_DRAG = 7;
        public static final int STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP = 8;
        public static final int SWIPED = 9;
        public static final int RELEASED = 10;
        public static final int CANCELED = 11;

        private static final int[] VALUES = {
                PRESSED, LONG_PRESSED, DRAGGED_INSIDE_TOUCH_SLOP, STARTED_DRAGGING,
                STARTED_DRAGGING_OUTSIDE_DRAG_SLOP, DRAGGED, STARTED_DISABLED_DRAG,
                STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP, SWIPED, RELEASED, CANCELED
        };

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected GestureEvent() {
        }
    }

    /**
     * Squared so the move check can compare dx*dx + dy*dy without a square root.
     */
    protected int mTouchSlopSq;
    /**
     * Eight times the scaled touch slop; it marks how far a drag or a rejected drag must travel
     * from the press point before the OUTSIDE_DRAG_SLOP events are sent.
     */
    protected int mDragSlop;
    protected boolean mHorizontalDraggingEnabled;
    protected boolean mVerticalDraggingEnabled;
    private boolean mSloppyDraggingEnabled;
    /**
     * -1 selects ViewConfiguration.getLongPressTimeout() in handleTouchDown.
     */
    protected long mLongPressDelay;
    protected boolean mLongPressEnabled;
    protected int mState;
    /**
     * Only meaningful while mIsPointerIdInitialized is true; handleTouchEnd clears that flag.
     */
    protected int mPointerId;
    protected boolean mIsPointerIdInitialized;
    /**
     * Press origin; slop distances are measured from here, and the position is handed to onClick.
     */
    protected float mPressX;
    protected float mPressY;
    /**
     * Position of the previous move, used to compute per-move drag deltas.
     */
    protected float mLastX;
    protected float mLastY;
    protected VelocityTracker mVelocityTracker;
    protected Handler mHandler;
    /**
     * A single reused instance, so removeCallbacks in cancelLongPress can find and remove the
     * pending post.
     */
    protected LongPressRunnable mLongPressRunnable = new LongPressRunnable();
    /**
     * Iterated by index with the size captured first, so a listener that adds listeners during a
     * callback does not get the new ones called in that pass.
     */
    protected ArrayList<GestureListener> mGestureListeners;
    private float mVx;
    private float mVy;
    private float mDx;
    private float mDy;
    /**
     * Set once per drag, so STARTED_DRAGGING_OUTSIDE_DRAG_SLOP fires at most once per drag.
     */
    private boolean mDraggingOutsideDragSlop;

    /**
     * Posted with a delay on press. It reports a long press only if the touch is still PRESSED
     * when it runs, which rules out touches that were dragged or released in the meantime.
     */
    protected final class LongPressRunnable implements Runnable {
        TouchEvent mEvent;

        @Override
        public final void run() {
            if (mState == TouchState.PRESSED) {
                gestureEvent(GestureEvent.LONG_PRESSED);
                final int size = mGestureListeners.size();
                for (int i = 0; i < size; i++) {
                    // Every listener is called, even after one has returned true; a single true is
                    // enough to switch the state.
                    if (mGestureListeners.get(i).onLongPress()) {
                        mState = TouchState.LONG_PRESSED;
                    }
                }
                mEvent = null;
            }
        }
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, so the long-press runnable
     * runs on that thread.
     */
    public GestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final int touchSlop = configuration.getScaledTouchSlop();

        mGestureListeners = new ArrayList<>();
        // For example, a scaled touch slop of 8 px gives 64 here and a drag slop of 64 px on the
        // next line.
        mTouchSlopSq = touchSlop * touchSlop;
        mDragSlop = touchSlop * 8;
        mLongPressDelay = -1; // Use default
        mLongPressEnabled = false;
        mHorizontalDraggingEnabled = true;
        mVerticalDraggingEnabled = true;
        mState = TouchState.RESTING;
        mHandler = new Handler();
    }

    public final void addGestureListener(GestureListener listener) {
        mGestureListeners.add(listener);
    }

    public final void removeGestureListener(GestureListener listener) {
        mGestureListeners.remove(listener);
    }

    public final void setGestureEventListener(GestureEventListener gestureEventListener) {
        mGestureEventListener = gestureEventListener;
    }

    /**
     * Sets the squared slop to zero, so any move whose truncated offset is at least 1 px on either
     * axis leaves PRESSED.
     */
    public final void setTouchSlop() {
        mTouchSlopSq = 0;
    }

    /**
     * Turns horizontal dragging off; afterwards a drag starts only when the vertical offset
     * dominates and vertical dragging is still on.
     */
    public final void setHorizontalDraggingEnabled() {
        mHorizontalDraggingEnabled = false;
    }

    /**
     * Turns vertical dragging off; afterwards a drag starts only when the horizontal offset
     * dominates and horizontal dragging is still on.
     */
    public final void setVerticalDraggingEnabled() {
        mVerticalDraggingEnabled = false;
    }

    public final void setLongPressEnabled() {
        mLongPressEnabled = true;
    }

    /**
     * Clears the held event and removes any pending post, so no long press can fire after this
     * point.
     */
    private void cancelLongPress() {
        mLongPressRunnable.mEvent = null;
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    /**
     * Does nothing when already RESTING, so no CANCELED code is sent for an idle detector.
     */
    public final void cancelTouch() {
        if (mState != TouchState.RESTING) {
            handleTouchEnd();
            gestureEvent(GestureEvent.CANCELED);
        }
    }

    public final void resetVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
    }

    /**
     * Returns true for every input, including null, so the caller keeps receiving the rest of the
     * gesture.
     */
    public final boolean onTouchEvent(TouchEvent event) {
        if (event != null) {
            TouchEvent motionEvent = event;
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Holds the id, not the index, of the first pointer; handleTouchDown converts
                    // it back with findPointerIndex.
                    final int actionIndex = event.getPointerId(0);
                    handleTouchDown(event, actionIndex);
                    break;
                }
                // Extra pointers going down do not change which pointer is tracked.
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (mState == TouchState.RESTING) {
                        break;
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(motionEvent.mMotionEvent);
                    }

                    // Moves that do not contain the tracked pointer are ignored apart from the
                    // velocity sample.
                    int pointerIndex = event.findPointerIndex(mPointerId);
                    if (pointerIndex != -1) {
                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);
                        float lastX = mLastX;
                        float lastY = mLastY;

                        mLastX = x;
                        mLastY = y;

                        if (mState == TouchState.PRESSED || mState == TouchState.DISABLED_DRAG) {
                            int dx = (int) (x - mPressX);
                            int dy = (int) (y - mPressY);
                            // With a squared slop of 64, a move to (6, 6) from the press gives 36
                            // + 36 = 72 > 64 and leaves PRESSED; a move to (5, 5) gives 50 and
                            // does not. The offsets are truncated to int first.
                            if (dx * dx + dy * dy > mTouchSlopSq) {
                                if (mHorizontalDraggingEnabled && mVerticalDraggingEnabled) {
                                    mState = TouchState.DRAGGING;
                                } else if (mHorizontalDraggingEnabled && dx * dx > dy * dy) {
                                    mState = TouchState.DRAGGING;
                                } else if (mVerticalDraggingEnabled && dy * dy > dx * dx) {
                                    mState = TouchState.DRAGGING;
                                }
                                if (mState == TouchState.DRAGGING) {
                                    gestureEvent(GestureEvent.STARTED_DRAGGING);
                                    mDraggingOutsideDragSlop = false;
                                    final int size = mGestureListeners.size();
                                    for (int i = 0; i < size; i++) {
                                        mGestureListeners.get(i).onDraggingStarted();
                                    }
                                } else if (!mHorizontalDraggingEnabled && Math.abs(dx) > mDragSlop) {
                                    mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                    gestureEvent(
                                            GestureEvent
                                                    .STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
                                } else if (!mVerticalDraggingEnabled && Math.abs(dy) > mDragSlop) {
                                    mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                    gestureEvent(
                                            GestureEvent
                                                    .STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
                                } else if (mState == TouchState.PRESSED) {
                                    cancelLongPress();
                                    mState = TouchState.DISABLED_DRAG;
                                    gestureEvent(GestureEvent.STARTED_DISABLED_DRAG);
                                }
                            }
                        }

                        if (mState == TouchState.DRAGGING) {
                            if (!mDraggingOutsideDragSlop) {
                                // The x offset is checked before y, so a move that exceeds the
                                // drag slop on both axes is judged by the horizontal setting.
                                if (Math.abs((int) (x - mPressX)) > mDragSlop) {
                                    if (mHorizontalDraggingEnabled) {
                                        gestureEvent(GestureEvent
                                                .STARTED_DRAGGING_OUTSIDE_DRAG_SLOP);
                                        mDraggingOutsideDragSlop = true;
                                    } else if (mSloppyDraggingEnabled) {
                                        mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                        gestureEvent(GestureEvent
                                                .STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
                                        mDraggingOutsideDragSlop = true;
                                    }
                                } else if (Math.abs((int) (y - mPressY)) > mDragSlop) {
                                    if (mVerticalDraggingEnabled) {
                                        gestureEvent(GestureEvent
                                                .STARTED_DRAGGING_OUTSIDE_DRAG_SLOP);
                                        mDraggingOutsideDragSlop = true;
                                    } else if (mSloppyDraggingEnabled) {
                                        mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                        gestureEvent(GestureEvent
                                                .STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
                                        mDraggingOutsideDragSlop = true;
                                    }
                                }
                            }

                            // The deltas are measured from the previous move, not from the press
                            // point, so listeners accumulate them to track the total displacement.
                            mDx = x - lastX;
                            mDy = y - lastY;
                            gestureEvent(GestureEvent.DRAGGED);
                            final int size = mGestureListeners.size();
                            for (int i = 0; i < size; i++) {
                                mGestureListeners.get(i).onDrag(mDx, mDy);
                            }
                        } else if (mState == TouchState.PRESSED) {
                            gestureEvent(GestureEvent.DRAGGED_INSIDE_TOUCH_SLOP);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (mState != TouchState.RESTING) {
                        // The release position comes from the event's own mX and mY fields rather
                        // than from the tracked pointer's index.
                        float x = event.mX;
                        float y = event.mY;
                        mLastX = x;
                        mLastY = y;

                        // Only a touch in DRAGGING produces a swipe; the up event is added to the
                        // tracker before velocity is computed so the final movement counts.
                        if (mState == TouchState.DRAGGING) {
                            mVelocityTracker.addMovement(motionEvent.mMotionEvent);
                            mVelocityTracker.computeCurrentVelocity(1000); // In pixels per second
                            mVx = mVelocityTracker.getXVelocity();
                            mVy = mVelocityTracker.getYVelocity();
                            gestureEvent(GestureEvent.SWIPED);

                            final int size = mGestureListeners.size();
                            for (int i = 0; i < size; i++) {
                                mGestureListeners.get(i).onSwipe(mVx, mVy);
                            }
                        } else if (mState == TouchState.PRESSED) {
                            gestureEvent(GestureEvent.PRESSED);

                            final int size = mGestureListeners.size();
                            for (int i = 0; i < size; i++) {
                                mGestureListeners.get(i).onClick(mPressX, mPressY, event);
                            }
                        }

                        // The touch is ended before RELEASED and onReleased are sent, so listeners
                        // already see a RESTING detector.
                        handleTouchEnd();
                        gestureEvent(GestureEvent.RELEASED);

                        final int size = mGestureListeners.size();
                        for (int i = 0; i < size; i++) {
                            mGestureListeners.get(i).onReleased();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    if (mState == TouchState.RESTING) {
                        break;
                    }

                    // Extracts the index of the pointer that went up from the action bits.
                    final int index = (event.mAction & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    // Every pointer-up while a touch is active is reported to every listener as a
                    // secondary click, whichever pointer was lifted.
                    for (int i = 0, size = mGestureListeners.size(); i < size; i++) {
                        GestureListener listener = mGestureListeners.get(i);
                        event.getX(index);
                        event.getY(index);
                        listener.onSecondaryClick(event);
                    }

                    int actionId = event.getPointerId(index);
                    // When the tracked pointer is lifted, the touch is released and immediately
                    // restarted on the remaining pointer. For example, lifting index 0 hands over
                    // to index 1, which fires a fresh PRESSED and onPress with a new press origin,
                    // so slop distances restart from there.
                    if (mIsPointerIdInitialized && actionId == mPointerId) {
                        // Use another pointer
                        final int newPointerIndex = index == 0 ? 1 : 0;
                        int id = event.getPointerId(newPointerIndex);
                        handleTouchEnd();
                        gestureEvent(GestureEvent.RELEASED);

                        final int size = mGestureListeners.size();
                        for (int i = 0; i < size; i++) {
                            mGestureListeners.get(i).onReleased();
                        }

                        handleTouchDown(event, id);

                    }

                    break;
                }
                // Any other action, such as ACTION_CANCEL, ends the touch; CANCELED is sent even
                // when the detector was already RESTING.
                default:
                    handleTouchEnd();
                    gestureEvent(GestureEvent.CANCELED);
                    break;
            }
        }
        return true;
    }

    /**
     * If the pointer is not in the event, nothing changes and the state stays as it was.
     */
    private void handleTouchDown(TouchEvent event, int pointerId) {
        final int pointerIndex = event.findPointerIndex(pointerId);

        if (pointerIndex != -1) {
            // The velocity tracker is obtained only when some drag axis is enabled, because only
            // DRAGGING reads velocity.
            if (mHorizontalDraggingEnabled || mVerticalDraggingEnabled) {
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event.mMotionEvent);
            }
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);

            mPointerId = pointerId;
            mIsPointerIdInitialized = true;
            mPressX = x;
            mPressY = y;
            mLastX = x;
            mLastY = y;
            mState = TouchState.PRESSED;
            gestureEvent(GestureEvent.PRESSED);
            for (int i = 0, size = mGestureListeners.size(); i < size; i++) {
                mGestureListeners.get(i).onPress();
            }
            if (mLongPressEnabled) {
                mLongPressRunnable.mEvent = event;
                // With the default of -1 this uses the system long-press timeout.
                long delay = mLongPressDelay != -1 ? mLongPressDelay : ViewConfiguration
                        .getLongPressTimeout();
                mHandler.postDelayed(mLongPressRunnable, delay);
            }
        }
    }

    /**
     * Safe to call repeatedly: a RESTING detector returns at once, so the tracker is recycled only
     * once.
     */
    private void handleTouchEnd() {

        if (mState == TouchState.RESTING) {
            return;
        }

        cancelLongPress();

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        mState = TouchState.RESTING;
        mIsPointerIdInitialized = false;
    }

    protected GestureEventListener mGestureEventListener;

    /**
     * Sends a code only when a GestureEventListener has been set.
     */
    protected final void gestureEvent(int event) {
        if (mGestureEventListener != null) {
            mGestureEventListener.onGestureEvent(event);
        }
    }
}
