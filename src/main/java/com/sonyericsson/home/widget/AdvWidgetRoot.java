package com.sonyericsson.home.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;

/**
 * Top view for advanced widgets.
 */
public class AdvWidgetRoot extends FrameLayout {

    @SuppressWarnings("unused")
    private static final String TAG = "AdvWidgetRoot";

    private AdvWidgetProxy mProxy;

    private String mWidgetLabel;

    /**
     * Constructs the root view for this widget type.
     *
     * @param context The context to be used
     * @param proxy The widget proxy
     * @param applicationLabel The label of the application that created the widget
     */
    public AdvWidgetRoot(Context context, AdvWidgetProxy proxy, String applicationLabel) {
        // Throws NullPointerException when the proxy has no content view. AdvWidgetManager catches
        // this and shows its error layout instead.
        super(context);
        mProxy = proxy;
        mWidgetLabel = applicationLabel;
        View widgetView = proxy.getContentView();
        if (widgetView == null) {
            throw new NullPointerException();
        } else {
            // The widget view is the single child and fills the root. getChild depends on there
            // being exactly one child.
            addView(widgetView, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Gets a snapshot of the current view.
     *
     * @return A bitmap snapshot of the current view, null if snapshot cannot be fetched.
     */
    public Bitmap getSnapshot() {
        // The proxy's own snapshot is tried first. Null triggers the fallback.
        Bitmap snapshot = mProxy.getSnapshot();

        if (snapshot == null) {
            // Proxy failed, try Android default instead
            View child = getChild();
            if (child != null) {
                // The drawing cache stays enabled after this call, and the bitmap returned belongs
                // to the child's cache.
                child.setDrawingCacheEnabled(true);
                snapshot = child.getDrawingCache();
            }
        }
        return snapshot;
    }

    /**
     * Gets the child of this root view.
     *
     * @return The one and only child of this root view, null if nothing was found.
     */
    private View getChild() {
        View child = null;
        if (getChildCount() == 1) {
            child = getChildAt(0);
        }
        return child;
    }

    /**
     * Gets the widget type of this root view.
     *
     * @return The advanced widget type integer.
     */
    public int getWidgetType() {
        return mProxy.getType();
    }

    /**
     * Gets the label of this widget.
     *
     * @return The label of the widget.
     */
    public String getWidgetLabel() {
        return mWidgetLabel;
    }

    /**
     * Hides the contained widget.
     */
    public void hideWidget() {
        View child = getChild();
        if (child != null) {
            // INVISIBLE rather than GONE, so the widget keeps its space in the layout while
            // hidden.
            child.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the contained widget.
     */
    public void showWidget() {
        View child = getChild();
        if (child != null) {
            child.setVisibility(View.VISIBLE);
        }
    }
}
