package com.velnenor.home.presenter.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.TouchEvent;

import java.util.ArrayList;

/**
 * Detects vertical down and up swipe gestures that start below the top margin.
 */
public final class DownUpSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Interface for swipe event listeners.
     * <p>
     * Swipe events are down or up swipes.
     */
    public interface DownUpSwipeListener {

        /**
         * Called when a down swipe has been started.
         */
        void onDownSwipeStarted();

        /**
         * Called when an up swipe has been started.
         */
        void onUpSwipeStarted();

        /**
         * Called when the swiping down distance has changed.
         *
         * @param distMoved the offset moved in pixels
         */
        void onDownSwipeProgress(float distMoved);

        /**
         * Called when the swiping up distance has changed.
         *
         * @param distMoved the offset moved in pixels
         */
        void onUpSwipeProgress(float distMoved);

        /**
         * Called when a down swipe has been canceled.
         *
         * @param velocity the velocity of the canceled swipe in pixels per
         *            second
         */
        void onDownSwipeCanceled(float velocity);

        /**
         * Called when an up swipe has been canceled.
         *
         * @param velocity the velocity of the canceled swipe in pixels per
         *            second
         */
        void onUpSwipeCanceled(float velocity);

        /**
         * Called when a down swipe has been successfully released.
         *
         * @param velocity the velocity of the swipe in pixels per second
         */
        void onDownSwipe(float velocity);

        /**
         * Called when an up swipe has been successfully released.
         *
         * @param velocity the velocity of the swipe in pixels per second
         */
        void onUpSwipe(float velocity);

        /**
         * Empty implementation of
         * {@link com.velnenor.home.presenter.view.DownUpSwipeGestureDetector.DownUpSwipeListener}
         * to avoid having to implement all methods.
         */
        class Adapter implements DownUpSwipeListener {

            @Override
            public void onDownSwipeStarted() {
            }

            @Override
            public void onUpSwipeStarted() {
            }

            @Override
            public void onDownSwipeProgress(final float distMoved) {
            }

            @Override
            public void onUpSwipeProgress(final float distMoved) {
            }

            @Override
            public void onDownSwipeCanceled(final float velocity) {
            }

            @Override
            public void onUpSwipeCanceled(final float velocity) {
            }

            @Override
            public void onDownSwipe(final float velocity) {
            }

            @Override
            public void onUpSwipe(final float velocity) {
            }

        }

    }

    /**
     * How many times larger the y distance must be than the x distance for a
     * movement to count as a down or up swipe, i.e. the movement must stay
     * within 22 degrees of the vertical axis.
     */
    private static final float DOWN_FACTOR = (float) (1D / (Math.tan(0.3839724354387525D)));

    /**
     * Touches that start at or above this y position, in pixels, are not
     * tracked.
     */
    public int mTopMargin;

    /**
     * The down time is reused for the synthesized cancel event, so the GestureDetector sees a
     * cancel matching its gesture.
     */
    private long mDownTime;

    /**
     * This is both the start threshold and the amount subtracted from reported progress.
     */
    private final float mDownUpSwipeTouchSlop;

    private final int mMaxFlingVelocity;

    private boolean mEnabled = true;

    private boolean mDownSwipeEnabled = true;

    private boolean mUpSwipeEnabled = true;

    /**
     * True from an accepted ACTION_DOWN until up, cancel, a fling or cancellation. Events reach
     * the GestureDetector only while this is set.
     */
    private boolean mIsTrackingGesture;

    public boolean mIsTrackingDownSwipe;

    public boolean mIsTrackingUpSwipe;

    private final GestureDetector mGestureDetector;

    private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    private final ArrayList<DownUpSwipeListener> mListeners =
            new ArrayList<DownUpSwipeListener>();

    /**
     * @param context the application context, since the gesture detector is
     *            dependent on the context's configuration to handle properties
     *            correctly e.g. sensitivities and thresholds
     */
    public DownUpSwipeGestureDetector(final Context context) {
        // Long press is off so a held touch keeps producing onScroll calls.
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(false);

        final ViewConfiguration configuration =
                ViewConfiguration.get(context);
        // Swipes use twice the regular touch slop.
        mDownUpSwipeTouchSlop = (float) (configuration.getScaledTouchSlop() * 2);

        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * @param enabled true enables this detector, false disables it
     */
    public void setEnabled(final boolean enabled) {
        // Disabling cancels any tracked swipe, so listeners get a cancel callback rather than
        // being left mid-swipe.
        if (enabled != mEnabled) {
            mEnabled = enabled;
            if (!enabled) {
                cancelOngoingTrackingIfNeeded();
            }
        }
    }

    public void setDownSwipeEnabled(final boolean enabled) {
        if (enabled != mDownSwipeEnabled) {
            mDownSwipeEnabled = enabled;
            if (!enabled) {
                cancelOngoingTrackingIfNeeded();
            }
        }
    }

    public void setUpSwipeEnabled(final boolean enabled) {
        if (enabled != mUpSwipeEnabled) {
            mUpSwipeEnabled = enabled;
            if (!enabled) {
                cancelOngoingTrackingIfNeeded();
            }
        }
    }

    @Override
    public boolean onScroll(final MotionEvent firstEvent, final MotionEvent secondEvent,
            final float distX, final float distY) {
        // Measured from the down event; positive means downward.
        final float yDistance = secondEvent.getY() - firstEvent.getY();

        final int listenersCount = mListeners.size();
        // Once a direction is being tracked, only its progress is reported and no new start is
        // checked.
        if (mDownSwipeEnabled && mIsTrackingDownSwipe) {
            final float distMoved = getDistanceMoved(yDistance);
            final float xPos = secondEvent.getX();
            for (int i = 0; i < listenersCount; i++) {
                mListeners.get(i).onDownSwipeProgress(distMoved);
            }
        } else if (mUpSwipeEnabled && mIsTrackingUpSwipe) {
            final float distMoved = getDistanceMoved(-yDistance);
            final float xPos = secondEvent.getX();
            for (int i = 0; i < listenersCount; i++) {
                mListeners.get(i).onUpSwipeProgress(distMoved);
            }
        } else {
            // To start, the movement must pass the slop and stay within the angle. Example: slop
            // 16, yDistance 17 and xDistance 6 pass, since 6 * 2.475 = 14.85 < 17.
            final float xDistance = Math.abs(secondEvent.getX() - firstEvent.getX());

            final float threshold = mDownUpSwipeTouchSlop;
            final boolean yPassed = yDistance > threshold;
            if (mDownSwipeEnabled && yPassed
                    && yDistance > DOWN_FACTOR * xDistance) {
                mIsTrackingDownSwipe = true;

                final float xPos = secondEvent.getX();
                for (int i = 0; i < listenersCount; i++) {
                    mListeners.get(i).onDownSwipeStarted();
                }
            } else if (mUpSwipeEnabled && yDistance < -threshold
                    && yDistance < -DOWN_FACTOR * xDistance) {
                mIsTrackingUpSwipe = true;

                final float xPos = secondEvent.getX();
                for (int i = 0; i < listenersCount; i++) {
                    mListeners.get(i).onUpSwipeStarted();
                }
            }
        }

        // Returning false keeps progress from counting as a detected swipe in onTouchEvent.
        return false;
    }

    private float getDistanceMoved(final float yDistance) {
        // Progress is the distance beyond the slop, never negative. Example: slop 16 gives 0 for
        // 10 px and 24 for 40 px.
        return Math.max(0, yDistance - mDownUpSwipeTouchSlop);
    }

    @Override
    public boolean onFling(final MotionEvent firstEvent, final MotionEvent secondEvent,
            final float velocityX, final float velocityY) {
        // The distance is absolute here. The velocity sign must match the tracked direction for
        // the swipe to complete.
        final float yDistance = Math.abs(secondEvent.getY() - firstEvent.getY());

        if (yDistance > mDownUpSwipeTouchSlop) {
            final float xDistance = Math.abs(secondEvent.getX() - firstEvent.getX());
            if (yDistance > DOWN_FACTOR * xDistance) {
                if (mIsTrackingDownSwipe && velocityY > 0) {
                    mIsTrackingDownSwipe = false;
                    mIsTrackingGesture = false;

                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        mListeners.get(i).onDownSwipe(velocityY);
                    }
                    return true;
                } else if (mIsTrackingUpSwipe && velocityY < 0) {
                    mIsTrackingUpSwipe = false;
                    mIsTrackingGesture = false;

                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        mListeners.get(i).onUpSwipe(velocityY);
                    }
                    return true;
                }
            }
        }

        // Any other fling cancels the gesture. Each notify call only fires when that direction is
        // being tracked.
        mIsTrackingGesture = false;
        notifyDownSwipeCanceled(velocityY);
        notifyUpSwipeCanceled(velocityY);
        return false;
    }

    private void notifyDownSwipeCanceled(final float velocityY) {
        if (mIsTrackingDownSwipe) {
            mIsTrackingDownSwipe = false;

            final int count = mListeners.size();
            for (int i = 0; i < count; i++) {
                mListeners.get(i).onDownSwipeCanceled(velocityY);
            }
        }
    }

    private void notifyUpSwipeCanceled(final float velocityY) {
        if (mIsTrackingUpSwipe) {
            mIsTrackingUpSwipe = false;

            final int count = mListeners.size();
            for (int i = 0; i < count; i++) {
                mListeners.get(i).onUpSwipeCanceled(velocityY);
            }
        }
    }

    /**
     * Handles touch events.
     *
     * @param touchEvent the touch event
     * @return true if a swipe has been detected, false otherwise
     */
    public boolean onTouchEvent(final TouchEvent touchEvent) {
        if (!mEnabled) {
            return false;
        }

        final int action = touchEvent.mAction;
        // Only downs strictly below mTopMargin start tracking, and any leftover gesture is
        // cancelled first.
        if (action == MotionEvent.ACTION_DOWN && touchEvent.mY > mTopMargin) {
            cancelOngoingTrackingIfNeeded();
            mIsTrackingGesture = true;
            mDownTime = touchEvent.mMotionEvent.getDownTime();
        }

        // Every event is fed to the tracker, even outside a tracked gesture, and the tracker is
        // cleared on up or cancel.
        mVelocityTracker.addMovement(touchEvent.mMotionEvent);

        boolean detected = false;
        if (mIsTrackingGesture) {
            detected = mGestureDetector.onTouchEvent(touchEvent.mMotionEvent);

            // The GestureDetector sees the up first, so a completing fling clears the flags before
            // the remaining swipe is cancelled here.
            if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
                mIsTrackingGesture = false;
                if (mIsTrackingUpSwipe || mIsTrackingDownSwipe) {
                    final float velocity = computeVelocityY();
                    notifyDownSwipeCanceled(velocity);
                    notifyUpSwipeCanceled(velocity);
                }
            }
        }

        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            mVelocityTracker.clear();
        }

        return detected;
    }

    /**
     * Cancels ongoing tracking.
     * <p>
     * This can safely be called even when no tracking is ongoing.
     */
    public void cancelOngoingTrackingIfNeeded() {
        if (mIsTrackingGesture) {
            mIsTrackingGesture = false;

            if (mIsTrackingDownSwipe || mIsTrackingUpSwipe) {
                final float velocity = computeVelocityY();
                notifyDownSwipeCanceled(velocity);
                notifyUpSwipeCanceled(velocity);
            }
            mVelocityTracker.clear();

            // The synthesized ACTION_CANCEL resets the GestureDetector's own state. It is recycled
            // right after use.
            final MotionEvent cancelEvent = MotionEvent.obtain(mDownTime,
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            mGestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
    }

    private float computeVelocityY() {
        // 1000 gives pixels per second, capped at the maximum fling velocity.
        mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
        return mVelocityTracker.getYVelocity();
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice.
     */
    public void addListener(final DownUpSwipeListener listener) {
        mListeners.add(listener);
    }

}
