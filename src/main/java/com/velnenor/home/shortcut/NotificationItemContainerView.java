/*
 * Wraps one notification item so that it can be tapped or swiped sideways, and only the child
 * found by R.id.app_notification_item moves while the container stays in place. A gesture starts
 * in onInterceptTouchEvent, which records the start point and decides when a horizontal drag
 * begins. From then on onTouchEvent moves the child, and on release it either animates the child
 * off-screen and reports a dismissal to the listener, or snaps it back to zero. mAnimator also
 * works as a busy flag: while it is non-null every touch event is consumed, and each animation
 * listener clears it on end or cancel. Data and listener are set separately, and neither callback
 * fires unless both are present.
 */
package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.presenter.HomeAnimationUtils;

public class NotificationItemContainerView extends FrameLayout {

    /**
     * Cached on the first getNotificationItemView call; if the child is not in the hierarchy yet,
     * findViewById gives null and the lookup is simply retried on the next call.
     */
    private View mNotificationItemView;

    /**
     * Decides through isDismissable whether a swipe can dismiss and is handed back to the
     * listener; while it is null, swipes only rubber-band and no callback fires.
     */
    NotificationData mNotificationData;

    NotificationItemViewListener mListener;

    /** Object that is animating the translation of the notification item. */
    Animator mAnimator;

    // Swipe related variables
    boolean mDragging;

    /** Used to keep track of the velocity of a touch. */
    private static VelocityTracker sVelocityTracker;

    /**
     * Paging touch slop in pixels; horizontal travel must exceed it, and also exceed vertical
     * travel, before a drag starts.
     */
    private float mTouchSlop;
    /**
     * Raw screen X that displacement is measured from; it is reset at the moment the drag starts
     * so the slop distance does not show up as a jump.
     */
    private float mInitialTouchPositionX;
    private float mInitialTouchPositionY;
    /**
     * Child translation when the drag starts; during the drag the new translation is this value
     * plus the finger displacement.
     */
    private float mInitialTranslationX;

    // Display density, used to scale velocities and thresholds.
    private float mDensityScale;

    /**
     * The velocity tracker is static and obtained only once, so all instances share it; each
     * ACTION_DOWN clears it before adding the new gesture's events.
     */
    private void init(Context context) {
        mDensityScale = context.getResources().getDisplayMetrics().density;

        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();

        if (sVelocityTracker == null) {
            sVelocityTracker = VelocityTracker.obtain();
        }
    }

    public NotificationItemContainerView(Context context) {
        super(context);
        init(context);
    }

    public NotificationItemContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NotificationItemContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NotificationItemContainerView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    void setNotificationData(NotificationData data) {
        mNotificationData = data;
    }

    /**
     * The click listener goes on the child, not the container, and only for a non-null listener;
     * setting null later leaves the old click listener installed, but its mListener check then
     * makes it do nothing.
     */
    void setNotificationItemListener(NotificationItemViewListener listener) {
        mListener = listener;
        if (listener != null) {
            getNotificationItemView().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null && mNotificationData != null) {
                        mListener.onNotificationClicked(mNotificationData);
                    }
                }
            });
        }
    }

    View getNotificationItemView() {
        if (mNotificationItemView == null) {
            mNotificationItemView = findViewById(R.id.app_notification_item);
        }
        return mNotificationItemView;
    }

    /**
     * True from the start of a dismiss or snap animation until its end or cancel callback sets
     * mAnimator back to null.
     */
    final boolean isAnimationOngoing() {
        return mAnimator != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While animating, the container intercepts everything so the child gets no touches, and
        // onTouchEvent then swallows them.
        if (isAnimationOngoing()) {
            return true;
        }
        return handleInterceptTouchEvent(ev);
    }

    /**
     * Used by onInterceptTouchEvent and also by onTouchEvent before a drag is detected, so a drag
     * can start whether the child or the container is receiving the events; returning true lets
     * the container take the gesture away from the child.
     */
    private boolean handleInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                sVelocityTracker.clear();
                sVelocityTracker.addMovement(ev);
                mInitialTouchPositionX = ev.getRawX();
                mInitialTouchPositionY = ev.getRawY();

                mInitialTranslationX = getNotificationTranslationX();
                break;

            case MotionEvent.ACTION_MOVE:
                sVelocityTracker.addMovement(ev);
                float x = ev.getRawX();
                float y = ev.getRawY();
                float diffX = x - mInitialTouchPositionX;
                float diffY = y - mInitialTouchPositionY;
                // Example with a slop of 16 px: moving 20 px right and 5 px down starts a drag,
                // while 20 px right and 25 px down does not.
                if (Math.abs(diffX) > mTouchSlop && Math.abs(diffX) > Math.abs(diffY)) {
                    mDragging = true;
                    // Since this is called while the drag is happening there will already be some
                    // motion. So that motion needs to be removed by adjusting the starting
                    // position.
                    mInitialTouchPositionX = ev.getRawX();

                    mInitialTranslationX = getNotificationTranslationX();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Returning true on release after a drag makes the child receive a cancel instead
                // of finishing a click.
                boolean wasDragging = mDragging;
                mDragging = false;
                if (wasDragging) {
                    return true;
                }
                break;
        }
        return mDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAnimationOngoing()) {
            return true;
        }

        // Until a drag has begun, events pass through the same detection logic; the method always
        // returns true so the rest of the gesture keeps arriving here.
        if (!mDragging) {
            handleInterceptTouchEvent(ev);
        } else {
            sVelocityTracker.addMovement(ev);
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_OUTSIDE:
                    float displacement = ev.getRawX() - mInitialTouchPositionX;
                    // A non-dismissable item follows the finger with resistance up to a quarter of
                    // the width. Example with width 400: max is 100, a 200 px drag gives percent
                    // 0.5 and sin(π/4)≈0.707, so 70.7 px; any drag of 400 px or more is clamped to
                    // ±100.
                    if (!isDismissable()) {
                        float width = getMeasuredWidth();
                        float maxTranslationWidth = 0.25f * width;
                        if (Math.abs(displacement) >= width) {
                            displacement = (displacement > 0) ? maxTranslationWidth
                                : -maxTranslationWidth;
                        } else {
                            float percent = displacement / width;
                            displacement = (float)
                                    Math.sin(percent * (Math.PI / 2)) * maxTranslationWidth;
                        }
                    }
                    setNotificationTranslationX(mInitialTranslationX + displacement);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isDismissable()) {
                        // The velocity is in px/s and capped at 4000 dp/s scaled by density, so a
                        // flick cannot produce an extremely short animation.
                        float velocityDisambiguateRatio = 4000f * mDensityScale;
                        sVelocityTracker
                                .computeCurrentVelocity(1000 /* px/sec */,
                                        velocityDisambiguateRatio);
                        float velocity = sVelocityTracker.getXVelocity();

                        // Dismissal needs a real ACTION_UP, not a cancel, plus either a fast swipe
                        // toward the side the item already sits on or an offset past 40% of the
                        // width. Example with width 400: an offset of 170 is past 160 and
                        // dismisses even on a slow release.
                        boolean dismissed = (ev.getActionMasked() == MotionEvent.ACTION_UP) && (
                                hasSwipedFastEnough(velocity)
                                || Math.abs(getNotificationTranslationX())
                                    > 0.4f * getMeasuredWidth());

                        if (dismissed) {
                            boolean wasSlowSwipe =
                                !hasSwipedFastEnough(velocity);
                            float currentTranslation = getNotificationTranslationX();

                            boolean rtl = getNotificationItemView().getLayoutDirection()
                                == LAYOUT_DIRECTION_RTL;
                            float newTranslation;
                            // A negative velocity, or a zero velocity with a leftward offset,
                            // sends the item left. A zero velocity with zero offset sends it left
                            // only in RTL layout. Every other case, including any positive
                            // velocity, sends it right.
                            if (velocity < 0 || (velocity == 0 && currentTranslation < 0)) {
                                newTranslation = -getMeasuredWidth();
                            } else if (velocity == 0 && currentTranslation == 0 && rtl) {
                                newTranslation = -getMeasuredWidth();
                            } else {
                                newTranslation = getMeasuredWidth();
                            }
                            long duration;
                            // The duration is the time needed to cover the remaining distance at
                            // release speed, capped at 400 ms. Example: offset 100, target 400,
                            // velocity 1500 px/s gives 300*1000/1500 = 200 ms.
                            if (!Utils.equals(velocity, 0)) {
                                int longestDuration = 400;
                                duration = Math.min(longestDuration,
                                        (int) (Math.abs(newTranslation - currentTranslation) * 1000
                                                / Math.abs(velocity)));
                            } else {
                                // The velocity is not expected to be zero, but if it is, we'll just
                                // set a default duration
                                duration = 200;
                            }
                            // The interpolator and duration actually applied come from these
                            // helper properties; the duration computed above is only one of the
                            // inputs.
                            AnimatorProperties animProps = NotificationDismissAnimatorHelper
                                    .getDismissAnimatorProperties(duration, wasSlowSwipe,
                                            velocity, currentTranslation, newTranslation,
                                            getMeasuredWidth(), mDensityScale);

                            // Assigning mAnimator before start makes isAnimationOngoing block new
                            // touches until the listener clears it.
                            mAnimator = createViewTranslationAnimator(newTranslation);

                            mAnimator.setInterpolator(animProps.interpolator);
                            mAnimator.setDuration(animProps.duration);

                            mAnimator.addListener(new AnimatorListenerAdapter() {
                                // onAnimationEnd also runs after onAnimationCancel, so this flag
                                // keeps a cancelled dismissal from being reported to the listener.
                                private boolean mCancelled;

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mAnimator = null;
                                    if (!mCancelled && mListener != null && mNotificationData
                                            != null) {
                                        mListener
                                                .onNotificationSwipeDismissGesture(
                                                        mNotificationData);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    mAnimator = null;
                                    mCancelled = true;
                                }
                            });

                            mAnimator.start();
                        } else {
                            snap();
                        }
                    } else {
                        snap();
                    }
                    // Both outcomes end the drag here; actions other than move, outside, up and
                    // cancel fall through the switch and do nothing.
                    mDragging = false;
            }
        }

        return true;
    }

    /**
     * Returns the child to translation 0 over 150 ms linearly, clearing mAnimator on either end or
     * cancel so touches are accepted again.
     */
    private void snap() {
        mAnimator = createViewTranslationAnimator(0);
        mAnimator.setDuration(150);
        mAnimator.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        mAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimator = null;
            }
        });
        mAnimator.start();
    }

    private boolean isDismissable() {
        return mNotificationData != null && mNotificationData.dismissable;
    }

    /**
     * The speed must exceed 100 dp/s, and its sign must match the side of the current offset; an
     * offset of 0 counts as not positive, so only a leftward flick qualifies then. Example at
     * density 1: offset -50 with velocity +300 fails the direction check.
     */
    private boolean hasSwipedFastEnough(float velocity) {
        float SWIPE_ESCAPE_VELOCITY = 100f * mDensityScale;
        return (Math.abs(velocity) > SWIPE_ESCAPE_VELOCITY)
            && (velocity > 0) == (getNotificationTranslationX() > 0);
    }

    /**
     * Animates the child's TRANSLATION_X from its current value to the given target.
     */
    private Animator createViewTranslationAnimator(float translation) {
        return ObjectAnimator.ofFloat(getNotificationItemView(), View.TRANSLATION_X, translation);
    }

    private void setNotificationTranslationX(float translation) {
        getNotificationItemView().setTranslationX(translation);
    }

    private float getNotificationTranslationX() {
        return getNotificationItemView().getTranslationX();
    }

    /**
     * onNotificationSwipeDismissGesture is called only after the dismiss animation ends without
     * being cancelled, and only when the notification data is non-null.
     */
    public interface NotificationItemViewListener {

        /**
         * Called when the notification is clicked.
         *
         * @param notificationData The notification data related to the clicked notification.
         */
        void onNotificationClicked(NotificationData notificationData);

        /**
         * Called when the notification has been swipe dismissed and its dismiss animation has
         * finished.
         *
         * @param notificationData The notification data related to the dismissed notification.
         */
        void onNotificationSwipeDismissGesture(NotificationData notificationData);
    }
}
