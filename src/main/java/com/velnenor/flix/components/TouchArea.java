package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;

/*
 * Forwards the touch and hover events it receives to onTouch()/onHover() and to
 * the registered listeners, as touch codes:
 *
 * 0 release, 1 release after long press, 2 release after long long press,
 * 3 press, 4 move outside touch slop, 5 move within touch slop,
 * 6 long press, 7 long long press, 8 drag out, 9 drag over,
 * 10 hover exit, 11 hover enter, 12 hover move, 13 cancel.
 */

public class TouchArea extends Component implements Scene.Touchable
{
    /** Interface used to added listeners to TouchArea */
    public interface Listener
    {
        /**
         * Method that corresponds to onTouch
         * @return Method should return true if touch event was handled, otherwise false.
         * The return value will not impact {@link TouchArea#onHover} nor {@link TouchArea#onTouch}
         */
        boolean onTouch();
        /**
         * Method that corresponds to onHover
         * @return Method should return true if hover event was handled, otherwise false.
         * The return value will not impact {@link TouchArea#onHover} nor {@link TouchArea#onTouch}
         */
        boolean onHover();
    }

    // adjustments of the touch area - zero by default
    protected float mPadLeft;
    protected float mPadTop;
    protected float mPadRight;
    protected float mPadBottom;

    // workspace for calculations! (not super threadsafe, but neither is touch)
    protected float[] mLocalLatest;
    protected float[] mTempFloats;

    // internal state
    protected boolean mTouchEnabled;
    protected boolean mHandlingEvents;
    protected boolean mTouchingInside;
    protected boolean mHoveringInside;

    protected ArrayList<TouchArea.Listener> mTouchAreaListeners;

    /* Internal touch handling */
    protected boolean mTrackTouchFromOutside;
    protected boolean mTrackDragging;

    // "touch slop" handling
    protected float mPressedX;
    protected float mPressedY;
    protected float mPreviousX;
    protected float mPreviousY;
    protected float mCurrentX;
    protected float mCurrentY;
    protected boolean mWithinTouchSlop;
    protected int mTouchSlopSq;

    protected long mLongPressDelay;
    protected long mLongLongPressDelay;
    protected boolean mLongPressEnabled;
    protected boolean mLongPressing;
    protected boolean mLongLongPressEnabled;

    protected boolean mLongLongPressing;

    protected TouchEventRunnable mLongPressRunnable;
    protected TouchEventRunnable mLongLongPressRunnable;

    public TouchArea(Scene scene) {
        super(scene);
        init();
    }

    /**
     * The type argument is not read. The area starts at zero size, so until it is resized only the
     * touch padding gives it any hit area.
     */
    public TouchArea(Scene scene, byte type) {
        super(scene);
        final float bogus = 0.0f;
        setSize(bogus, bogus);
        init();
    }

    /**
     * A slop of -1 falls back to the scene's scaled system slop when a context exists, and to zero
     * otherwise. Delays of -1 mean the ViewConfiguration long-press timeout is used when a gesture
     * starts.
     */
    private void init() {
        mLocalLatest = new float[2];
        setTouchEnabled(true);
        setTouchSlop(-1);
        // Defaults to std behaviour
        mLongPressDelay = -1;
        mLongLongPressDelay = -1;
        setKeepUpdatedTransformMatrix();
        prepareForDrawing();
    }

    /**
     * Sets whether the touch events are enabled.
     *
     * @param touchEnabled Touch events are enabled when touchEnabled is {@code true} and disabled otherwise
     */
    public final void setTouchEnabled(boolean touchEnabled) {
        // Only a real change does anything. Disabling in mid-gesture stops the pending long-press
        // callbacks and sends a cancel (13) with a null event, so listeners still see the sequence
        // end.
        if (mTouchEnabled != touchEnabled) {
            if (!touchEnabled && mHandlingEvents) {
                abortTouchGesture();
                // Cancel this event sequence
                notifyTouch(13, false, null);
            }
            mTouchEnabled = touchEnabled;
        }
    }

    /**
     * Sets the padding of the touch area.
     * <P>
     * The default padding is zero on all sides.
     * <P>
     * @param left left padding in pixels
     * @param top  top padding in pixels
     * @param right right padding in pixels
     * @param bottom bottom padding in pixels
     */
    public final void setTouchPadding(float left, float top, float right, float bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    /**
     * The slop distance (the maximum distance of movement to still consider the gesture
     * as involving one point) used to calculate if a touch is deemed to be a click or a
     * drag.
     * <p>
     * When the {@code Scene} has a context, the scaled touch slop from
     * {@link android.view.ViewConfiguration} is used instead of the given value.
     * A negative value disables the slop.
     * <p>
     * @param touchSlop slop distance in pixels.
     */
    public final void setTouchSlop(int touchSlop) {
        // A context overrides the given value, so the argument only matters for scenes without
        // one.
        if (mScene != null && mScene.getContext() != null) {
            touchSlop = ViewConfiguration.get(mScene.getContext()).getScaledTouchSlop();
        }
        // The slop is stored squared so moves compare squared distances without a square root,
        // e.g. slop 8 gives 64. A zero slop means any movement at all leaves the slop.
        int slop  = touchSlop < 0? 0 : touchSlop;
        mTouchSlopSq = slop * slop;
    }

    /**
     * Sets whether long press detection is enabled.
     *
     * @param enabled       Set to {@code true} to enable long press detection
     */
    public final void setLongPressEnabled(boolean enabled) {
        // Cancel before the runnable is replaced or dropped, because removeCallbacks only removes
        // that same instance. Re-enabling creates a fresh runnable.
        if (enabled != mLongPressEnabled) {
            if (!enabled) {
                cancelLongPress();
            }
            mLongPressEnabled = enabled;
            mLongPressRunnable = enabled ? new TouchEventRunnable(6) : null;
        }
    }

    /**
     * Add a long long press event.
     * By default the runnable triggers after long press timeout * 2.
     */
    public final void setLongLongPressEnabled() {
        // This can only switch long long press on. The runnable is created once and kept from then
        // on.
        final boolean enabled = true;
        if (enabled != mLongLongPressEnabled) {
            mLongLongPressEnabled = enabled;
            mLongLongPressRunnable = new TouchEventRunnable(7);
        }
    }

    /**
     * Decides whether touch events are tracked when touching begins from outside
     * of the touchable area
     *
     * @param trackTouchFromOutside Set to {@code true} to track events from outside of the
     *  touchable area
     */
    public final void setTrackTouchFromOutside(boolean trackTouchFromOutside) {
        mTrackTouchFromOutside = trackTouchFromOutside;
    }

    /**
     * Enables tracking of whether a dragged touch moves into or out of the area,
     * reported as drag over and drag out events.
     */
    public final void setTrackTouchDragging() {
        mTrackDragging = true;
    }

    /**
     * @return true while the current touch has not moved further than the touch slop
     * from the press point
     */
    public final boolean isWithinTouchSlop() {
        return mWithinTouchSlop;
    }

    /**
     * No listener is told. Later move, up and cancel events are ignored until the next
     * ACTION_DOWN, because mHandlingEvents is false.
     */
    public final void abortTouchGesture() {
        cancelLongPress();
        cancelLongLongPress();
        mHandlingEvents = false;
        mTouchingInside = false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onTouchEvent(TouchEvent touchEvent) {
        if (!mTouchEnabled) return false;

        int action = touchEvent.mAction;
        int touchCode;
        boolean handled = false;
        // Outside a gesture, only ACTION_DOWN is looked at. Previous/current positions are updated
        // before the switch for every event that is handled.
        if (mHandlingEvents || action == MotionEvent.ACTION_DOWN) {
            final float touchX = touchEvent.mX;
            final float touchY = touchEvent.mY;
            mPreviousX = mCurrentX;
            mPreviousY = mCurrentY;
            mCurrentX = touchX;
            mCurrentY = touchY;

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mTrackTouchFromOutside) {
                    // The hit test is made at the event point plus half a pixel. With forceLocal,
                    // mLocalLatest gets local coordinates even when the press lands outside.
                    mTouchingInside = transformToLocalCoordinates(touchX + 0.5f, touchY + 0.5f, true, mLocalLatest);
                    mHandlingEvents = true;
                } else {
                    // Only handle the gesture when it starts within the bounds
                    mTouchingInside = transformToLocalCoordinates(touchX + 0.5f, touchY + 0.5f, false, mLocalLatest);
                    // Starting outside the bounds means this gesture gets no events and is never
                    // notified.
                    mHandlingEvents = mTouchingInside;
                }
                if (mHandlingEvents){
                    mPressedX = touchX;
                    mPressedY = touchY;
                    mPreviousX = touchX;
                    mPreviousY = touchY;
                    mWithinTouchSlop = true;
                    // Timers are posted on the scene handler when the press starts. By default the
                    // long long delay is twice the long-press timeout, e.g. 500 ms gives 1000 ms.
                    if (mLongPressEnabled) {
                        mLongPressing = true;
                        final long longPressTimeout =
                                (mLongPressDelay != -1) ? mLongPressDelay : ViewConfiguration.getLongPressTimeout();
                        // Reset per gesture so the release code reflects only this press.
                        mLongPressRunnable.hasBeenExecuted = false;
                        mScene.getHandler().postDelayed(mLongPressRunnable, longPressTimeout);
                    }
                    if (mLongLongPressEnabled) {
                        mLongLongPressing = true;
                        final long longLongPressTimeout =
                                (mLongLongPressDelay != -1) ? mLongLongPressDelay : ViewConfiguration.getLongPressTimeout() * 2;
                        mLongLongPressRunnable.hasBeenExecuted = false;
                        mScene.getHandler().postDelayed(mLongLongPressRunnable, longLongPressTimeout);
                    }
                    // press
                    touchCode = 3;
                    handled = notifyTouch(touchCode, mTouchingInside, touchEvent);
                    if (FlixConfiguration.isDebugEnabled()
                            && (ComponentDebug.sDebugRenderAllBorders || mDebug != null && mDebug.mRenderBorders) && handled) {
                        Logx.d("ComponentDebug: Touched: " + this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is left, it stays left for the rest of the gesture, and pending
                // long presses are dropped.
                if (mWithinTouchSlop) {
                    float a = touchX - mPressedX;
                    float b = touchY - mPressedY;
                    if (a * a + b * b > mTouchSlopSq) {
                        cancelLongPress();
                        cancelLongLongPress();
                        mWithinTouchSlop = false;
                    }
                }
                // Drag over/out is reported with a null event before the move itself, using local
                // coordinates forced even outside the bounds.
                if (mTrackDragging) {
                    boolean nowInside = transformToLocalCoordinates(touchX + 0.5f, touchY + 0.5f, true, mLocalLatest);
                    if (!mTouchingInside) {
                        if (nowInside) {
                            mTouchingInside = true;
                            // drag over
                            notifyTouch(9, true, null);
                        }
                    } else {
                        if (!nowInside) {
                            mTouchingInside = false;
                            // drag out
                            notifyTouch(8, true, null);
                        }
                    }
                }

                // move within / outside the touch slop
                touchCode = mWithinTouchSlop ? 5 : 4;
                handled = notifyTouch(touchCode, mTouchingInside, touchEvent);
                break;
            case MotionEvent.ACTION_UP:
                // Timers are stopped before the release code is chosen, so no long press can fire
                // after the release.
                cancelLongPress();
                cancelLongLongPress();
                boolean thisTouch = mTouchingInside;
                mTouchingInside = false; // "Exit" state
                // Long long press wins over long press because it fires later, so both flags may
                // be set by then.
                if (mLongLongPressEnabled && mLongLongPressRunnable != null && mLongLongPressRunnable.hasBeenExecuted) {
                    touchCode = 2;
                    handled = notifyTouch(touchCode, thisTouch, touchEvent);
                } else if (mLongPressEnabled && mLongPressRunnable != null && mLongPressRunnable.hasBeenExecuted) {
                    touchCode = 1;
                    handled = notifyTouch(touchCode, thisTouch, touchEvent);
                } else {
                    touchCode = 0;
                    handled = notifyTouch(touchCode, thisTouch, touchEvent);
                }
                // Cleared only after listeners have run, so they are still notified as part of
                // this gesture.
                mHandlingEvents = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                cancelLongLongPress();
                thisTouch = mTouchingInside;
                mTouchingInside = false; // "Exit" state
                touchCode = 13;
                handled = notifyTouch(touchCode, thisTouch, touchEvent);
                mHandlingEvents = false;
                break;
            }
        }
        return handled;
    }

    @Override
    public final boolean onHoverEvent(TouchEvent touchEvent) {
        if (!mTouchEnabled) return false;
        int action = touchEvent.mAction;
        // Unlike touch, no half-pixel offset is added here.
        boolean nowInside = transformToLocalCoordinates(touchEvent.mX, touchEvent.mY, true, mLocalLatest);
        int touchCode;
        boolean handled = false;
        // Enter is reported for a hover move or hover enter that lands inside. A hover enter
        // outside the bounds does not count.
        if (!mHoveringInside) {
            if (nowInside) {
                if (action == MotionEvent.ACTION_HOVER_MOVE) {
                    mHoveringInside = true;
                    // hover enter
                    touchCode = 11;
                    handled = notifyHover(touchCode, mHoveringInside, null);
                }
                else if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    mHoveringInside = true;
                    touchCode = 11;
                    handled = notifyHover(touchCode, mHoveringInside, touchEvent);
                }
            }
        }
        else {
            // Exit is reported when a move leaves the area or on hover exit, and always with
            // touchingInside true.
            if (!nowInside && action == MotionEvent.ACTION_HOVER_MOVE) {
                mHoveringInside = false;
                // hover exit
                touchCode = 10;
                handled = notifyHover(touchCode, true, null);
            }
            else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                mHoveringInside = false;
                touchCode = 10;
                handled = notifyHover(touchCode, true, touchEvent);
            }
        }
        // Every hover move also produces a move code (12) after any enter or exit. Its result
        // replaces theirs as the return value.
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            // hover move
            touchCode = 12;
            handled = notifyHover(touchCode, mHoveringInside, touchEvent);
        }

        return handled;
    }

    /**
     * The subclass runs first, then every listener; |= does not short-circuit, so all are called.
     * Coordinates are whatever mLocalLatest last held.
     */
    protected final boolean notifyTouch(int touchCode, boolean thisTouch, TouchEvent event) {
        boolean handled = onTouch(touchCode, thisTouch, mLocalLatest[0], mLocalLatest[1], event);
        int count = mTouchAreaListeners != null ? mTouchAreaListeners.size(): 0;
        for(int i = 0; i < count; ++i){
            handled |= mTouchAreaListeners.get(i).onTouch();
        }
        return handled;
    }

    private boolean notifyHover(int touchCode, boolean thisTouch, TouchEvent event) {
        boolean handled = onHover(touchCode, thisTouch, mLocalLatest[0], mLocalLatest[1], event);
        int count = mTouchAreaListeners != null ? mTouchAreaListeners.size(): 0;
        for(int i = 0; i < count; ++i){
            handled |= mTouchAreaListeners.get(i).onHover();
        }
        return handled;
    }

    /**
     * Indicates if the specified point, in the {@code Scene}/parent {@code Group}
     * coordinate system, is within the area of the {@code TouchArea}.
     *
     * @param x  coordinate X of a point to test for containment,
     *           in the {@code Scene}/parent {@code Group} coordinate system
     * @param y  coordinate Y of a point to test for containment,
     *           in the {@code Scene}/parent {@code Group} coordinate system
     * @return   {@code true} if the point specified by {@code (x, y)}
     *           lies inside the bounds of the {@code Component}s, false otherwise
     */
    public final boolean contains(float x, float y) {
        // Passing a null workspace leaves mLocalLatest untouched.
        return transformToLocalCoordinates(x, y, false, null);
    }

    /**
     * Input point is assumed to be in parent coordinate system.
     * A valid input point is within the projected component bounds extended by the padding.
     *
     * @param worldX       x coordinate of the point
     * @param worldY       y coordinate of the point
     * @param forceLocal   calculate the translation to local coordinates for set workspace regardless of point within bounds
     * @param workSpace    non-null only when request for local coordinates wanted
     * @return             true if point is within bounds of projected rectangle
     */
    private boolean transformToLocalCoordinates(
            float worldX, float worldY, boolean forceLocal, float[] workSpace) {
        // adjust the world coordinates to take the border of the component into account;
        // use the component coordinates to calculate the local coordinates.
        if (mTransformMatrix != null) {
            // This is the padded rectangle in local units, e.g. width 100 with padding 10 on each
            // side spans -10..110.
            float rectLeft = -mPadLeft;
            float rectTop = -mPadTop;
            float rectRight = mWidth + mPadRight;
            float rectBottom = mHeight + mPadBottom;
            if (mTempFloats == null) {
                mTempFloats = new float[8];
            }
            ComponentTransform.transformRectangle(
                    rectLeft, rectTop, rectRight, rectBottom, mTransformMatrix, mTempFloats);
            // The cheap bounding-rectangle rejection is skipped only when local coordinates are
            // forced into a workspace.
            if (!forceLocal || workSpace == null) {
                if (!ComponentTransform.intersectPointWithBoundingRect(
                        worldX, worldY, mTempFloats)) {
                    return false;
                }
            }
            // The projection writes its result back into mTempFloats, replacing the transformed
            // rectangle in entries 0 and 1.
            boolean ret = ComponentTransform.projectPointOnRectangle(worldX, worldY,
                    mTempFloats[0], mTempFloats[1],
                    mTempFloats[2], mTempFloats[3],
                    mTempFloats[4], mTempFloats[5],
                    mTempFloats);

            if (workSpace != null && (forceLocal || ret)) {
                // Scale from the padded cell size to the local 'unscaled' size
                workSpace[0] = mTempFloats[0] * (rectRight - rectLeft);
                workSpace[1] = mTempFloats[1] * (rectBottom - rectTop);
            }
            return ret;
        } else {
            if (mScaled) {
                // Extend the border of the component with the scaled padding
                float leftEnd = mDrawnLeft - mPadLeft * mScalingX;
                float topEnd = mDrawnTop - mPadTop * mScalingY;
                float rightEnd = mDrawnLeft + (mWidth + mPadRight) * mScalingX;
                float bottomEnd = mDrawnTop + (mHeight + mPadBottom) * mScalingY;
                boolean ret = worldX >= leftEnd && worldY >= topEnd && worldX <= rightEnd && worldY <= bottomEnd;
                if (workSpace != null && (forceLocal || ret)) {
                    // Scale from the padded cell size to the local size
                    workSpace[0] = (worldX - leftEnd) / mScalingX;
                    workSpace[1] = (worldY - topEnd) / mScalingY;
                }
                return ret;
            } else {
                // Extend the border of the component with the padding
                float leftEnd = mDrawnLeft - mPadLeft;
                float topEnd = mDrawnTop - mPadTop;
                float rightEnd = mDrawnLeft + mWidth + mPadRight;
                float bottomEnd = mDrawnTop + mHeight + mPadBottom;
                boolean ret = worldX >= leftEnd && worldY >= topEnd && worldX <= rightEnd && worldY <= bottomEnd;
                if (workSpace != null && (forceLocal || ret)) {
                    workSpace[0] = worldX - leftEnd;
                    workSpace[1] = worldY - topEnd;
                }
                return ret;
            }
        }
    }

    /**
     * The flag limits removeCallbacks to gestures that posted the runnable.
     */
    private void cancelLongPress() {
        if (mLongPressing) {
            mLongPressing = false;
            mScene.getHandler().removeCallbacks(mLongPressRunnable);
        }
    }

    private void cancelLongLongPress() {
        if (mLongLongPressing) {
            mLongLongPressing = false;
            mScene.getHandler().removeCallbacks(mLongLongPressRunnable);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void drawSelf(Canvas canvas, DrawingState inh) {
        super.drawSelf(canvas, inh);
        // Debug rendering only: the padded area is drawn, plus a highlight of the unpadded bounds
        // while touched.
        if (FlixConfiguration.isDebugEnabled()
                && (ComponentDebug.sDebugRenderAllBorders || mDebug != null && mDebug.mRenderBorders)) {
            ComponentDebug.renderFilledBorder(canvas, mWidth, mHeight, -mPadLeft, -mPadTop, mWidth + mPadRight, mHeight + mPadBottom, 0x7f00ffff);
            if (mTouchingInside){
                ComponentDebug.renderFilledRect(canvas, 0f,  0f,  mWidth,  mHeight, 0x7fffff7f);
            }
        }
    }

    /**
     * Method is called when a touch event occurs.
     *
     * @param touchCode TouchArea action code indicating the type of event
     * @param touchingInside whether the touch is or was inside the area
     * @param evX Local x plane coordinate for touch event
     * @param evY Local y plane coordinate for touch event
     * @param event Event object - set to null internally for specific states "without source"
     * @return value has to be true if event was handled, otherwise false
     */
    public boolean onTouch(int touchCode, boolean touchingInside, float evX, float evY, TouchEvent event) {
        return false;
    }

    public boolean onHover(int touchCode, boolean touchingInside, float evX, float evY, TouchEvent event) {
        return false;
    }

    /**
     * TouchEventRunnable
     * Notify external listeners directly from the Handler UI thread
     */
    protected final class TouchEventRunnable implements Runnable {
        /**
         * Volatile because it is written when the runnable runs on the handler and read on
         * release. It is set only after listeners return.
         */
        volatile boolean hasBeenExecuted = false;
        // touch event runnable should just directly notify (not send events into touch area)
        final int ev;

        public TouchEventRunnable(int event) {
            ev = event;
        }

        @Override
        public final void run() {
            // Reports with a null event, the inside state at firing time, and the coordinates of
            // the last touch event.
            notifyTouch(ev, mTouchingInside, null);
            hasBeenExecuted = true;
        }
    }
}
