package com.sonyericsson.home.transfer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.graphics.mesh.MeshRenderer;
import com.sonyericsson.home.transfer.TransferTarget.DropListener;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.ViewCompat;
import com.sonyericsson.util.ViewTag;

import java.lang.ref.WeakReference;

/**
 * The class that handles transfer of views between the container, specified by
 * {@link TransferHandler}. This container should be the root parent.
 * Views that should be able to interact with each other implement the
 * TransferXXX interfaces. The TransferTarget decides if it will receive a drop,
 * and the transferred view is animated using a Renderer in the TransferView.
 */
public class TransferView extends RelativeLayout implements TransferHandler, DropListener {
    /**
     * Used with setTag to mark an object as a transfer target. In that case the tag should contain
     * a WeakReference containing the TransferTarget.
     */
    public static final int TRANSFER_TARGET_TAG = ViewTag.createNextTag();

    private static final boolean DEBUG_DRAW = false;
    private View mView;
    private int mLayerType;
    private Renderer mRenderer;
    private Rect mDeleteRect;
    private Renderer mDeleteRenderer;
    private View mDeleteView;
    private Rect mTargetRect;
    private TransferSource mTransferSource;
    private TransferListener mTransferListener;
    private int mTouchXOffset;
    private int mTouchYOffset;
    private boolean mResetFocusability;
    private boolean mTouchingView;
    private int mTouchX;
    private int mTouchY;
    private TransferTarget mPreviousHintTarget;
    private FocusHandler mFocusHandler;
    private OnHoverListener mOnInterceptHoverListener;
    private ViewCompat mViewCompat;

    /**
     * Interface definition for a callback to be invoked when Focus navigation
     * is done or requested in a Transfer layer.
     */
    public interface FocusHandler {
        /**
         * Invoked when focus navigation was not handled by any of the views
         * in the Transfer layer.
         * @param view the view that requested focus navigation
         * @param direction that user wants navigation to take place
         * @return whether the focus navigation was handled and consumed
         * by the Transfer layer.
         */
        public boolean onUnhandledMove(View view, int direction);

        /**
         * Called when a view wants to take focus inside a Transfer layer.
         * This method allows the Transfer layer to implement specific logic
         * for finding suitable views when such request is done.
         * @param direction spatial direction of the focus navigation, if known,
         * 0 otherwise.
         * @param previouslyFocusedRect rectangle of the previously
         * focused View, in coordinates relative to the calling View.
         * @return Whether the focus was handled and consumed by the
         * Transfer layer.
         */
        public boolean onRequestFocusInDescendants(int direction,
                Rect previouslyFocusedRect);
    }

    /**
     * Interface definition for a callback to be invoked when a transfer
     * starts or completes.
     */
    public interface TransferListener {
        /**
         * Called when a transfer just started.
         * @param view the view that just started transfer
         */
        void onTransferStart(View view);
        /**
         * Called when transfer completes.
         * @param cancelled transfer was cancelled
         */
        void onTransferEnd(boolean cancelled);
    }

    /**
     * Instances TransferView
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the TransferView
     */
    public TransferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mTargetRect = RectPool.obtainRect();

        mViewCompat = ViewCompat.newInstance(this);
    }

    /*
     * Override of {@link View#requestFocus(int, Rect)} that sets focusability
     * back to {@link ViewGroup#FOCUS_AFTER_DESCENDANTS} when resetting is enabled.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (mResetFocusability) {
            // Lets descendants take focus again before the request is passed on.
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Enables or disables resetting the descendant focusability on focus requests.
     *
     * @param isAnimating Whether focusability should be reset.
     *
     * @see {@link #requestFocus(int, Rect)}
     */
    public void setResetFocusability(boolean isAnimating) {
        mResetFocusability = isAnimating;
    }

    /**
     * Passes the MotionEvent (indicating the movement of a user's finger on the screen) from the
     * TransferView ViewGroup to its View {@link #doHinting(int, int)} to be transferred.
     *
     *@param event The MotionEvent (indicating the movement of a user's finger on the screen).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        if (mView != null) {
            // A view handed over through startTransferRenderer never sets mTouchingView, so its
            // events are consumed here but do not move it.
            if (!mTouchingView) {
                returnValue = true;
            } else {
                TransferTarget target = null;
                int action = event.getAction();
                final int x = (int)event.getX();
                final int y = (int)event.getY();

                if (action == MotionEvent.ACTION_MOVE) {
                    // Moves the target rect so the finger keeps the offset it had inside the rect
                    // at pickup. Example: left 100, offset 20, finger at x 150 shifts the rect by
                    // 150 - (100 + 20) = 30, giving left 130.
                    mTargetRect.offset(x - (mTargetRect.left + mTouchXOffset), y
                            - (mTargetRect.top + mTouchYOffset));
                    target = doHinting(x, y);
                }
                if (action == MotionEvent.ACTION_UP) {
                    // Uses the position stored from the previous event, not the coordinates of the
                    // up event itself.
                    target = doHinting(mTouchX, mTouchY);
                    if (target != null) {
                        target.drop(mView, mRenderer, this);
                    } else {
                        dropFinished(DropListener.DROP_CANCELED);
                    }
                    // Cleared so later events until the transfer state is reset are swallowed
                    // without hinting or dropping again.
                    mTouchingView = false;
                }
                invalidate();
                mTouchX = x;
                mTouchY = y;
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Moves mView to where the renderer currently draws it before hit testing, because
     * hintTransferTarget uses mView's hit rect. A target that no longer accepts, or was left, gets
     * cancelHint; a null result also cancels the previous one.
     */
    private TransferTarget doHinting(int x, int y) {
        Rect rect = RectPool.obtainRect();
        mRenderer.getCurrentRect(rect);
        updateViewPosition(rect.left, rect.top);
        RectPool.recycleRect(rect);

        TransferTarget target = hintTransferTarget(this, x, y);

        if (mPreviousHintTarget != null && target != mPreviousHintTarget) {
            mPreviousHintTarget.cancelHint(mRenderer);
        }
        mPreviousHintTarget = target;
        return target;
    }

    /**
     * This method makes View match to rectangle.
     * @param left position of sides of rectangle.
     * @param top position of sides of rectangle.
     */
    private void updateViewPosition(int left, int top) {
        int oldx = mView.getLeft();
        int oldy = mView.getTop();
        mView.offsetLeftAndRight(left - oldx);
        mView.offsetTopAndBottom(top - oldy);
    }

    private TransferTarget hintTransferTarget(ViewGroup viewGroup, int x, int y) {
        TransferTarget target = null;
        Rect viewRect = RectPool.obtainRect();
        Rect dragViewRect = RectPool.obtainRect();

        // Walks children from last to first so the topmost drawn child is asked first; the first
        // child that accepts ends the search.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            if (target != null) {
                break;
            }

            View child = viewGroup.getChildAt(i);
            Object transferTarget = child.getTag(TRANSFER_TARGET_TAG);
            child.getHitRect(viewRect);
            // mView has been shifted into viewGroup's coordinates by every enclosing call, so both
            // rects are in the same space.
            mView.getHitRect(dragViewRect);

            // Invisible children and children the dragged view does not overlap are skipped before
            // any shift, so nothing needs undoing on continue.
            if (child.getVisibility() != View.VISIBLE || !Rect.intersects(viewRect, dragViewRect)) {
                continue;
            }

            // Hint with the dragged view in the child's coordinates
            int left = child.getLeft();
            int top  = child.getTop();
            // Temporarily shifts mView into the child's coordinates for hint and recursion; the
            // shift is always undone below.
            mView.offsetLeftAndRight(-left);
            mView.offsetTopAndBottom(-top);

            // A WeakReference tag takes precedence: if it is present but its target refuses or is
            // gone, the child itself and its descendants are not tried.
            if (transferTarget != null && transferTarget instanceof WeakReference) {
                Object tag = ((WeakReference<?>)transferTarget).get();
                if (tag != null && tag instanceof TransferTarget
                        && ((TransferTarget)tag).hint(mView, x - left, y - top, mRenderer)) {
                    target = (TransferTarget)tag;
                }
            } else if (child instanceof TransferTarget
                    && ((TransferTarget)child).hint(mView, x - left, y - top, mRenderer)) {
                target = (TransferTarget)child;
            } else if (child instanceof ViewGroup) {
                // Recurses with the point converted to the child's coordinates.
                target = hintTransferTarget((ViewGroup)child, x - left, y - top);
            }

            mView.offsetLeftAndRight(left);
            mView.offsetTopAndBottom(top);
        }

        RectPool.recycleRect(dragViewRect);
        RectPool.recycleRect(viewRect);
        return target;
    }

    /**
     * The OnInterceptTouchEvent processes the MotionEvent in {@link #onTouchEvent(MotionEvent)}.
     *
     *@param event The MotionEvent (indicating the movement of a user's finger on the screen).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // During a transfer every event is taken from the children and handled here. Otherwise the
        // position is only stored, so transferView can use it as the pickup point.
        boolean returnValue;
        if (mView != null) {
            onTouchEvent(event);
            returnValue = true;
        } else {
            mTouchX = (int)event.getX();
            mTouchY = (int)event.getY();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Renders the view to be transferred, using {@link Renderer#draw(View, Canvas, Rect, long)}.
     * Rendering the View will continue until the View is Released.
     *
     *@param canvas The Canvas to render the view in.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mView != null) {
            // Renderers return true while still animating, so another frame is requested until
            // they finish.
            boolean animating = mRenderer.draw(mView, canvas, mTargetRect, SystemClock.uptimeMillis());
            if (animating) {
                mViewCompat.postInvalidateOnAnimation();
            }
        }
        if (mDeleteRenderer != null) {
            boolean animating = mDeleteRenderer.draw(mDeleteView, canvas, mDeleteRect,
                    SystemClock.uptimeMillis());
            if (animating) {
                mViewCompat.postInvalidateOnAnimation();
            } else {
                // The delete animation is over: drop its state and give the deleted view back the
                // layer type stored in mLayerType.
                mDeleteRenderer = null;
                mDeleteRect = null;
                ensureLayerType(mDeleteView, mLayerType);
                mDeleteView = null;
                mViewCompat.postInvalidateOnAnimation();
            }
        }
    }

    private void offsetView(View dragView, View sourceView) {
        int offsetLeft = 0;
        int offsetTop = 0;
        View parent = sourceView;

        // Sums the left and top of sourceView and each ancestor up to this view, converting
        // sourceView coordinates to ours. Example: sourceView at (10, 20) in a parent at (0, 100)
        // shifts the view by (10, 120). If this view is not an ancestor, the sum runs to the root.
        while (parent != this && parent != null) {
            offsetLeft += parent.getLeft();
            offsetTop += parent.getTop();
            ViewParent viewParent = parent.getParent();
            if (viewParent instanceof ViewGroup) {
                parent = (ViewGroup)viewParent;
            } else {
                parent = null;
            }
        }

        dragView.offsetLeftAndRight(offsetLeft);
        dragView.offsetTopAndBottom(offsetTop);
    }

    @Override
    public Renderer transferView(TransferSource transferSource, View view, View sourceView) {
        return transferView(transferSource, view, null, sourceView);
    }

    @Override
    public Renderer transferView(TransferSource transferSource, View view, Rect hitrect,
            View sourceView) {
        mTransferSource = transferSource;
        mView = view;
        // Stored so the layer type can be restored once the renderer no longer needs its preferred
        // one.
        mLayerType = view.getLayerType();
        mTouchingView = true;

        offsetView(view, sourceView);

        mRenderer = new MeshRenderer();
        ensureLayerType(mView, mRenderer.getPreferredLayerType());
        Rect rect = RectPool.obtainRect();
        if (hitrect != null) {
            rect.set(hitrect);
        } else {
            view.getHitRect(rect);
        }
        // Offset of the stored touch point inside the start rect. The renderer and the move
        // handling keep it constant.
        mTouchXOffset = mTouchX - rect.left;
        mTouchYOffset = mTouchY - rect.top;
        mRenderer.start(rect, mTouchXOffset, mTouchYOffset, SystemClock.uptimeMillis());
        mTargetRect.set(rect);
        RectPool.recycleRect(rect);
        if (mTransferListener != null) {
            mTransferListener.onTransferStart(mView);
        }
        mRenderer.sendCommand("COMMAND_PICKUP", 0, 0, null);
        // Hints right away so a target under the pickup point responds before the first move.
        doHinting(mTouchX, mTouchY);
        return mRenderer;
    }

    @Override
    public void setTransferStartPosition(View view, View sourceView) {
        offsetView(view, sourceView);
        view.getHitRect(mTargetRect);
    }

    @Override
    public Renderer startTransferRenderer(View view, Rect rect) {
        mView = view;
        mLayerType = view.getLayerType();
        mRenderer = new MeshRenderer();
        ensureLayerType(mView, mRenderer.getPreferredLayerType());

        // Centers a rect of the given size on the rect stored by setTransferStartPosition, which
        // must run first. Example: stored (0, 0, 100, 100) and a 40x60 rect give (30, 20, 70, 80).
        // Odd sizes lose a pixel to integer division.
        int centerX = (mTargetRect.left + mTargetRect.right) / 2;
        int centerY = (mTargetRect.top + mTargetRect.bottom) / 2;
        int halfWidth = rect.width() / 2;
        int halfHeight = rect.height() / 2;
        mTargetRect.set(centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight);

        mRenderer.start(mTargetRect, 0, 0, SystemClock.uptimeMillis());
        // After starting, mTargetRect holds the rect the renderer draws toward.
        mTargetRect.set(rect);
        mViewCompat.postInvalidateOnAnimation();
        return mRenderer;
    }

    @Override
    public void stopTransferRenderer() {
        // Only restores the layer type and stops drawing. Neither the source nor the listener is
        // told.
        if (mView != null) {
            ensureLayerType(mView, mLayerType);
        }
        mView = null;
        mViewCompat.postInvalidateOnAnimation();
    }

    /**
     * Method used to set the current transfer listener
     * @param transferListener listener for transfer events
     */
    public void setTransferListener(TransferListener transferListener) {
        mTransferListener = transferListener;
    }

    @Override
    public boolean isInTransferMode() {
        return mView != null;
    }

    @Override
    public boolean isThisViewInTransfer(View view) {
        return mView != null && mView == view;
    }

    @Override
    public void cancelTransfer() {
        // Does nothing when no transfer is running.
        if (mView != null) {
            if (mPreviousHintTarget != null) {
                mPreviousHintTarget.cancelHint(mRenderer);
            }
            dropFinished(DropListener.DROP_CANCELED);
        }
    }

    @Override
    public boolean shouldCopyTransferItem() {
        return mTransferSource != null ? mTransferSource.requestCopy() : false;
    }

    /**
     * Needs mRenderer from a started transfer. Runs for drops, for cancels and for ACTION_UP
     * without a target.
     */
    @Override
    public void dropFinished(int reason) {
        mRenderer.sendCommand("COMMAND_DROP", 0, 0, null);
        if (mTransferSource != null) {
            if (reason == DropListener.DROP_ACCEPTED_SOURCE) {
                mTransferSource.onTransferCompleted();
            } else if (reason == DropListener.DROP_CANCELED) {
                // A returned renderer animates the canceled view in dispatchDraw, from its current
                // hit rect.
                mDeleteRenderer = mTransferSource.onTransferCanceled(mView, mRenderer);
                if (mDeleteRenderer != null) {
                    mDeleteView = mView;
                    mDeleteRect = new Rect();
                    mView.getHitRect(mDeleteRect);
                    ensureLayerType(mView, mDeleteRenderer.getPreferredLayerType());
                    mDeleteRenderer.start(mDeleteRect, 0, 0, SystemClock.uptimeMillis());
                }
            } else if (reason == DropListener.DROP_ACCEPTED_SOURCE_INFO) {
                mDeleteRenderer = mTransferSource.onTransferCanceled(mView, null);
            }
        }
        if (mTransferListener != null) {
            mTransferListener.onTransferEnd(reason == DropListener.DROP_CANCELED);
        }
        mViewCompat.postInvalidateOnAnimation();
        mTransferSource = null;
        // With a delete animation running, the layer type is restored by dispatchDraw when it ends
        // instead of here.
        if (mDeleteRenderer == null && mView != null) {
            ensureLayerType(mView, mLayerType);
        }
        // Clearing mView ends transfer mode, so the next intercepted events go to the children
        // again.
        mView = null;
        mPreviousHintTarget = null;
    }

    public void setFocusHandler(FocusHandler handler) {
        mFocusHandler = handler;
    }

    /**
     * Sets a listener that may intercept hover events, see {@link #onInterceptHoverEvent(MotionEvent)}.
     *
     *@param listener The OnHoverListener performed by the view.
     */
    public void setOnInterceptHoverListener(OnHoverListener listener) {
        mOnInterceptHoverListener = listener;
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        boolean ret = false;

        // The listener is asked first; the default interception runs only when it does not consume
        // the event.
        if (mOnInterceptHoverListener != null) {
            ret = mOnInterceptHoverListener.onHover(this, event);
        }

        if (!ret) {
            ret = super.onInterceptHoverEvent(event);
        }

        return ret;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Default handling runs when there is no handler or it does not consume the move.
        if (mFocusHandler == null || !mFocusHandler.onUnhandledMove(focused, direction)) {
            return super.dispatchUnhandledMove(focused, direction);
        }
        return true;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
            Rect previouslyFocusedRect) {
        if (mFocusHandler == null
                || !mFocusHandler.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
        return true;
    }

    private static void ensureLayerType(View view, int layerType) {
        // setLayerType is called only when the type actually differs.
        if (layerType != view.getLayerType()) {
            view.setLayerType(layerType, null);
        }
    }
}
