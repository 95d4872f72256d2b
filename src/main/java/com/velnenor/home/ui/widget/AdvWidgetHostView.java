/*
 * A FrameLayout that hosts the content view from an AdvWidgetProxy and shields the host from that
 * widget's failures. Each overridden layout, measure, draw, focus, key, touch, hover and click
 * method calls through to the framework inside a try block. The first Exception caught enters the
 * exception state, which hides the view with GONE, and is then passed to the callback if one is
 * set. From then on every guarded method returns at once: event methods report false, and
 * onMeasure reports a size of 0 by 0. Throwables that are not Exceptions are not caught here.
 */
package com.velnenor.home.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;

public final class AdvWidgetHostView extends FrameLayout {

    /**
     * Once set, no method in this class clears it.
     */
    private boolean mInExceptionState;
    private final AdvWidgetProxy mProxy;

    private AdvWidgetExceptionCallback mExceptionCallback;

    /**
     * Only stored here; the view itself never reads it.
     */
    public final boolean mIsScrollable;

    public AdvWidgetHostView(Context context, AdvWidgetProxy proxy, boolean isScrollable) {
        super(context);
        mProxy = proxy;
        mInExceptionState = false;
        mIsScrollable = isScrollable;

        // The content view becomes the only child, which getChild relies on when it looks up the
        // view for a snapshot.
        View view = mProxy.getContentView();
        if (view == null) {
            throw new IllegalStateException("getContentView() must not return null.");
        }
        Rect padding = WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(context);
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        addView(view);
    }

    public Bitmap getSnapshot() {
        // The proxy's own snapshot wins. Only when it is null is the child's drawing cache used,
        // and that cache stays enabled afterwards. The result can still be null when the proxy
        // gives none and there is not exactly one child.
        Bitmap snapshot = mProxy.getSnapshot();
        if (snapshot == null) {
            View child = getChild();
            if (child != null) {
                child.setDrawingCacheEnabled(true);
                snapshot = child.getDrawingCache();
            }
        }
        return snapshot;
    }

    private View getChild() {
        // Any child count other than 1 yields null.
        if (getChildCount() == 1) {
            return getChildAt(0);
        }
        return null;
    }

    public int getWidgetType() {
        return mProxy.getType();
    }

    @Override
    public void setVisibility(final int visibility) {
        // In the exception state, visibility requests are dropped so the GONE set by
        // enterExceptionState stays in force.
        if (mInExceptionState) {
            return;
        }

        try {
            super.setVisibility(visibility);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        if (mInExceptionState) {
            return;
        }

        try {
            super.onLayout(changed, left, top, right, bottom);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A zero size means the parent gives a failed widget no room.
        if (mInExceptionState) {
            setMeasuredDimension(0, 0);
            return;
        }

        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            handleException(e);
            // onMeasure must set a measured size even when it fails, or the framework's measure
            // call throws an IllegalStateException.
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (mInExceptionState) {
            return;
        }

        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction,
            final Rect previouslyFocusedRect) {
        if (mInExceptionState) {
            return;
        }

        try {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            handleException(e);
        }
        // false tells the caller the event was not handled after a failure.
        return false;
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.onKeyLongPress(keyCode, event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.onKeyUp(keyCode, event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean performClick() {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.performClick();
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Returning here also keeps every child from drawing.
        if (mInExceptionState) {
            return;
        }

        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    protected boolean dispatchHoverEvent(final MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.dispatchHoverEvent(event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean onInterceptHoverEvent(final MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.onInterceptHoverEvent(event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean requestFocus(final int direction, final Rect previouslyFocusedRect) {
        if (mInExceptionState) {
            return false;
        }

        try {
            return super.requestFocus(direction, previouslyFocusedRect);
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    private void handleException(final Exception e) {
        // Only the first exception is reported. Later ones, including any raised while the
        // callback runs, return here.
        if (mInExceptionState) {
            // Prevent many different exceptions at the same time.
            return;
        }
        // The view is disabled before the callback runs, so the guarded methods are already off by
        // the time the callback acts on this view.
        enterExceptionState();
        if (mExceptionCallback != null) {
            mExceptionCallback.onException(e);
        }
    }

    /**
     * Receives at most one exception for each view, because the exception state is never cleared.
     */
    public interface AdvWidgetExceptionCallback {
        void onException(Exception e);
    }

    public void setExceptionCallback(AdvWidgetExceptionCallback exceptionCallback) {
        // null is allowed; exceptions then only disable the view.
        mExceptionCallback = exceptionCallback;
    }

    /**
     * Public, so the view can be disabled without an exception having been caught.
     */
    public void enterExceptionState() {
        mInExceptionState = true;
        // super is called because the overridden setVisibility would drop this call now that the
        // flag is set.
        super.setVisibility(GONE);
    }
}
