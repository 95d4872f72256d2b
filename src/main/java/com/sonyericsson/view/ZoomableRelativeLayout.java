/*
 * Adds press feedback to a RelativeLayout: a press shrinks it to 0.9 scale and 0.7 alpha over 60
 * ms, and a release animates back to full size and opacity. onTouchEvent turns touch actions into
 * setPressed calls. dispatchSetPressed reacts only to real changes and picks the animation.
 * scaleDown and scaleUp end the opposite animator before starting their own, so the two do not
 * fight over the same properties.
 */
package com.sonyericsson.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Zoomable RelativeLayout. Zoomable doesn't mean Clickable.
 * 
 */
public class ZoomableRelativeLayout extends RelativeLayout {
    private static final int ANIMATION_DURATION = 60;
    private static final float ALPHA_PARAM = 0.7f;
    private static final float SCALE_PARAM = 0.9f;

    /** If the finger moves outside of this, we will cancel */
    private int mTouchSlop;
    /**
     * This is the pressed state as last seen by dispatchSetPressed, which compares against it so
     * that repeated calls with the same value do not restart animations.
     */
    private boolean mIsPressed;
    private ObjectAnimator mScaleDown;
    private ObjectAnimator mScaleUp;

    public ZoomableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpScaleAnimation();
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpScaleAnimation();
    }

    public ZoomableRelativeLayout(Context context) {
        super(context);
        setUpScaleAnimation();
    }

    private void setUpScaleAnimation() {
        // Every constructor calls this, and the null check makes it read the touch slop and build
        // the animators once per instance.
        if (mScaleDown == null) {
            mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", SCALE_PARAM);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", SCALE_PARAM);
            PropertyValuesHolder alphaDwon = PropertyValuesHolder.ofFloat("alpha", ALPHA_PARAM);

            // Only end values are given, so each run starts from whatever scale and alpha the view
            // has when it starts.
            mScaleDown =
                    ObjectAnimator.ofPropertyValuesHolder(this, scaleX, scaleY, alphaDwon)
                            .setDuration(ANIMATION_DURATION);

            PropertyValuesHolder scaleOriginalX = PropertyValuesHolder.ofFloat("scaleX", 1f);
            PropertyValuesHolder scaleOriginalY = PropertyValuesHolder.ofFloat("scaleY", 1f);
            PropertyValuesHolder alphaUp = PropertyValuesHolder.ofFloat("alpha", 1);
            mScaleUp =
                    ObjectAnimator.ofPropertyValuesHolder(this, scaleOriginalX,
                            scaleOriginalY, alphaUp)
                            .setDuration(ANIMATION_DURATION);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super still handles clicks and its result is returned, except that a press is always
        // consumed so that the release also arrives here; this method adds the pressed feedback.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both UP and CANCEL clear the press, so an interrupted gesture also scales back
                // up.
                setPressed(false);
                break;
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                result = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                int x = (int)event.getX();
                int y = (int)event.getY();
                // Leaving the view by more than the slop drops the pressed look. For example, with
                // a slop of 16 on a 100-wide view, x = 115 is still inside but x = 116 is outside.
                if (mIsPressed && !pointInView(x, y, mTouchSlop)) {
                    setPressed(false);
                }
                break;
            }
        }
        return result;
    }

    /**
     * The slop widens the bounds on every side, and the coordinates are local, so the width and
     * height come from right minus left and bottom minus top.
     */
    public boolean pointInView(float localX, float localY, float slop) {
        return localX >= -slop && localY >= -slop && localX < ((getRight() - getLeft()) + slop) &&
                localY < ((getBottom() - getTop()) + slop);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        if (mIsPressed != pressed) {
            mIsPressed = pressed;
            if (mIsPressed) {
                scaleDown();
            } else {
                scaleUp();
            }
            // The children get the new pressed state only when it actually changed.
            super.dispatchSetPressed(pressed);
        }
    }

    /**
     * end() jumps a running opposite animator to its final values, and isStarted keeps an
     * animation that is already under way from restarting.
     */
    protected void scaleDown() {
        if (mScaleUp.isRunning()) {
            mScaleUp.end();
        }
        if (!mScaleDown.isStarted()) {
            mScaleDown.start();
        }
    }

    protected void scaleUp() {
        if (mScaleDown.isRunning()) {
            mScaleDown.end();
        }
        if (!mScaleUp.isStarted()) {
            mScaleUp.start();
        }
    }
}
