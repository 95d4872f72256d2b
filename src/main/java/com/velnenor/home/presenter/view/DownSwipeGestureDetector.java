package com.velnenor.home.presenter.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.TouchEvent;

/**
 * A detector of swipe downs on the home activity
 */
public class DownSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /** Minimum ratio between the Y and X move to trigger a down swipe (22 degrees) */
    private static final float DOWN_FACTOR = (float)(1 / Math.tan(0.3839724354387525));

    /** The touch slop of the related view in pixels, only valid for touch and drag */
    final private float mDownSwipeTouchSlop;

    /** The gesture detector used for gesture events from the touch events */
    private final GestureDetector mGestureDetector;

    /** The time of when the current gesture happened */
    private long mDownTime;

    /** True if currently tracking a gesture */
    private boolean mIsTrackingGesture;
    /** True if currently tracking a potential down swipe */
    private boolean mIsTrackingPotentialDownSwipe;

    /** Callback for down swipe gestures */
    private DownSwipeListener mDownSwipeListener;

    private int mTopMargin;


    /**
     * Callback for down swipe on the home activity
     */
    public interface DownSwipeListener {
        /**
         * A down swipe was detected on the home activity.
         */
        void onDownSwipe();

        /**
         * A finger swiped down on the home activity, it is started.
         *
         * @param deltaY The finger vertical distance moved.
         * @param x The current horizontal finger position.
         */
        void onDownSwipeStarted(float deltaY, float x);

        /**
         * A finger swiped down on the home activity, more and more.
         *
         * @param deltaY The finger vertical distance moved.
         * @param x The current horizontal finger position.
         */
        void onDownSwipeProgress(float deltaY, float x);

        /**
         * An ongoing down swipe was canceled.
         */
        void onDownSwipeCanceled();
    }

    public DownSwipeGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        // With long press enabled, GestureDetector stops reporting scrolls and flings once a held
        // finger triggers it.
        mGestureDetector.setIsLongpressEnabled(false);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Twice the platform slop, e.g. a scaled slop of 8 px needs more than 16 px of downward
        // travel.
        mDownSwipeTouchSlop = 2 * configuration.getScaledTouchSlop();
    }

    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        boolean retVal = false;

        // Deltas are measured from the down event. DOWN_FACTOR is about 2.48 (1 / tan 22°), so a
        // start needs deltaY over the slop and over 2.48 x |deltaX|; e.g. |deltaX| = 20 px needs
        // deltaY above 49.5 px.
        final float deltaY = e2.getY() - e1.getY();
        final float deltaX = e2.getX() - e1.getX();
        // Once started, progress is reported on every scroll, clamped at 0 if the finger moves
        // back above its start point.
        if (mIsTrackingPotentialDownSwipe) {
            // We've determined that the gesture is a down swipe
            notifyDownSwipeProgress(Math.max(0.0f, deltaY), e2.getX());
        } else {
            // Maybe swipe down? Check that swipe out is greater than slope (distY > distX)
            if (deltaY > mDownSwipeTouchSlop && deltaY > DOWN_FACTOR * Math.abs(deltaX)) {
                // The finger is moving mostly down.
                mIsTrackingPotentialDownSwipe = true;
                notifyDownSwipeStarted(deltaY, e2.getX());
            }
        }
        return retVal;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean consumed = false;
        final float deltaY = e2.getY() - e1.getY();
        final float deltaX = e2.getX() - e1.getX();
        // Check that swipe out is greater than the slope (distY > distX)
        if (deltaY > mDownSwipeTouchSlop && deltaY > DOWN_FACTOR * Math.abs(deltaX)) {
            // The finger is moving mostly down.
            consumed = true;
            notifyDownSwipe();
        } else {
            // ACTION_UP has already cleared mIsTrackingPotentialDownSwipe by now, so this call
            // notifies nothing; the cancel comes from onTouchEvent when the fling is not consumed.
            notifyDownSwipeCanceled(false);
        }
        return consumed;
    }

    private void notifyDownSwipe() {
        if (mDownSwipeListener != null) {
            mDownSwipeListener.onDownSwipe();
        }
    }

    private void notifyDownSwipeCanceled(boolean force) {
        // Without force, listeners hear of a cancel only while a down swipe is being tracked.
        if ((mIsTrackingPotentialDownSwipe || force) && mDownSwipeListener != null) {
            mDownSwipeListener.onDownSwipeCanceled();
        }
    }

    private void notifyDownSwipeStarted(float deltaY, float x) {
        if (mDownSwipeListener != null) {
            mDownSwipeListener.onDownSwipeStarted(deltaY, x);
        }
    }

    private void notifyDownSwipeProgress(float deltaY, float x) {
        if (mDownSwipeListener != null) {
            mDownSwipeListener.onDownSwipeProgress(deltaY, x);
        }
    }

    public boolean onTouchEvent(TouchEvent event) {
        boolean sendToGestureDetector = false;

        switch (event.mAction) {
            case MotionEvent.ACTION_DOWN:
                // Only downs below mTopMargin start tracking; a gesture that starts inside the
                // margin is not tracked.
                if (event.mY > mTopMargin) {
                    // A new down first ends any gesture still being tracked, so the detector never
                    // sees two downs without an up or cancel in between.
                    cancelOngoingTrackingIfNeeded();
                    mIsTrackingGesture = true;
                    sendToGestureDetector = true;
                    mDownTime = event.mMotionEvent.getDownTime();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsTrackingGesture) {
                    sendToGestureDetector = true;
                    mIsTrackingGesture = false;
                    mIsTrackingPotentialDownSwipe = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsTrackingGesture) {
                    sendToGestureDetector = true;
                    mIsTrackingGesture = false;
                    // Must run before the flag below is cleared, or the listener is not told of
                    // the cancel.
                    notifyDownSwipeCanceled(false);
                    mIsTrackingPotentialDownSwipe = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            default:
                // Nothing to do here
                break;
        }
        boolean consumed = false;
        if (mIsTrackingGesture || sendToGestureDetector) {
            consumed = mGestureDetector.onTouchEvent(event.mMotionEvent);
            // No fling consumed the lift, so a cancel is forced; this can reach the listener even
            // when no down swipe was started.
            if (!consumed && event.mAction == MotionEvent.ACTION_UP) {
                // There's no gesture on this event, cancel as nothing will be sent to
                // onFling
                notifyDownSwipeCanceled(true);
            }
        }
        return consumed;
    }

    /**
     * Cancels any ongoing tracking and gesture
     */
    public void cancelOngoingTrackingIfNeeded() {
        if (mIsTrackingGesture) {
            // There's a gesture that we need to consume, cancel it.
            mIsTrackingGesture = false;
            // Must run before the flag below is cleared, or the listener is not told of the
            // cancel.
            notifyDownSwipeCanceled(false);
            mIsTrackingPotentialDownSwipe = false;
            // Send a cancel event to the gesture detector in order to consume it
            MotionEvent cancelEvent = MotionEvent.obtain(mDownTime,
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            // A synthetic cancel with the original down time makes the detector drop its state for
            // the abandoned gesture.
            mGestureDetector.onTouchEvent(cancelEvent);
            // The obtained event is returned to the pool once the detector is done with it.
            cancelEvent.recycle();
        }
    }

    /**
     * Sets the callback for various swipe events.
     *
     * @param downSwipeListener The new callback.
     */
    public void setListener(DownSwipeListener downSwipeListener) {
        mDownSwipeListener = downSwipeListener;
    }

    public boolean isTrackingPotentialDownSwipe() {
        return mIsTrackingPotentialDownSwipe;
    }

}
