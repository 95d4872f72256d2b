/*
 * Hosts an Android app widget inside a scene page item by wrapping its AppWidgetHostView in a
 * touch-listening view wrapper placed after the blocking area. setAppWidget either attaches the
 * widget's host view, creating one through HomeAppWidgetManager when needed, or shows a
 * placeholder. When no host view can be made, it reports the error and starts a delayed retry
 * chain that calls setAppWidget again on success. Size, layout, focus and touch calls are
 * forwarded to the wrapper and placeholder when they exist. onRelease drops the wrapper,
 * placeholder and manager, which stops later retries from rebinding and makes onRemove do nothing.
 */
package com.velnenor.home.presenter.view;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.debug.Logx;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.TouchBlockingPageItemView;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetHostFactory;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

/**
 * A PageItemView displaying an app widget.
 */
public final class AppWidgetItemView extends TouchBlockingPageItemView implements HasViewWrapper {

    private static final String TAG = "AppWidgetItemView";

    /**
     * The widget view.
     */
    public TouchListeningViewWrapper mAppWidgetView;

    /**
     * Used as the view's name, button description and placeholder fallback text. It is empty by
     * default, so attaching a widget clears the package-name label set in the constructor unless
     * this has been assigned.
     */
    String mContentDescription = "";

    /**
     * Created lazily the first time a placeholder must be shown, then only toggled visible or
     * hidden. Its text is fixed at creation.
     */
    private WidgetPlaceholderView mWidgetPlaceHolderView;

    /**
     * Kept so that resizing, resize info, removal and retries can reach the manager after
     * setAppWidget returns; it is null after onRelease.
     */
    private HomeAppWidgetManager mHomeAppWidgetManager = null;

    /**
     * The minWidth, minHeight, maxWidth and maxHeight last reported to the widget.
     */
    private int mMinWidth;
    /**
     * All four start at 0, so the first layout whose computed sizes are not all zero always
     * reaches the widget.
     */
    private int mMinHeight;
    private int mMaxWidth;
    private int mMaxHeight;

    /**
     * Remembered so that a wrapper created later in setAppWidget starts with the same touch
     * setting as the item.
     */
    private boolean mTouchEnabled = true;

    /**
     * Creates a new AppWidgetItemView.
     * @param scene The scene that this item is in.
     * @param item The item that this is a view to.
     * @param listener The page item view listener.
     * @param appWidgetManager The HomeAppWidgetManager.
     */
    public AppWidgetItemView(
            Scene scene,
            Item item,
            PageItemViewListener listener,
            HomeAppWidgetManager appWidgetManager) {
        super(scene, item, listener);
        // Click animation is turned off for widget items, and the name starts as the package name
        // until a host view is attached.
        mAnimateClick = false;
        setName(item.getPackageName());
        mHomeAppWidgetManager = appWidgetManager;
    }

    /**
     * Sets the app widget that this view shows.
     * @param widget The widget to display.
     * @param appWidgetManager The HomeAppWidgetManager.
     * @param skipPlaceholderDelay If set, no placeholder is shown and no error is reported
     *                             when the widget is not loaded.
     * @param deferWidgetHostView If loading of widgetHostView should be deferred.
     */
    public void setAppWidget(
            AppWidget widget,
            HomeAppWidgetManager appWidgetManager,
            boolean skipPlaceholderDelay,
            boolean deferWidgetHostView) {
        // An existing wrapper is torn down before anything else, unless it already wraps this
        // widget's host view; in that case the call returns without touching the placeholder.
        if (mAppWidgetView != null) {
            if (widget != null && mAppWidgetView.getView() != null &&
                    mAppWidgetView.getView() == widget.mAppWidgetHostView) {
                // no change
                return;
            }
            // Undoes the focus exclusion and labels set when the wrapper was attached, so the next
            // widget or placeholder starts from an empty name.
            mAppWidgetView.removeProperty("KeyboardFocusManager.NotFocusable");
            removeChild(mAppWidgetView);
            mAppWidgetView = null;
            setName("");
            getButton().setDescription("");
        }

        // Hides any placeholder first; each branch below shows it again if the widget still cannot
        // be displayed.
        showWidgetPlaceHolderView(false, widget);

        // Without a widget or a manager only the placeholder is possible. skipPlaceholderDelay
        // keeps it hidden and suppresses the error event, and a deferred load also suppresses the
        // event.
        if (widget == null || appWidgetManager == null) {
            showWidgetPlaceHolderView(!skipPlaceholderDelay, widget);

            if (!deferWidgetHostView && !skipPlaceholderDelay) {
                String retryUuid;
                if (widget == null) {
                    retryUuid = "appWidget is null, ";
                } else {
                    retryUuid = "appWidgetManager is null, " +
                        widget.mPackageName + "/" + widget.mClassName;
                }

                GaTracking.sendEvent("General", "ErrorLoadingWidget", retryUuid, 0L);
                Log.d(TAG, retryUuid);
            }
            return;
        }

        // The manager passed here replaces the one given to the constructor.
        mHomeAppWidgetManager = appWidgetManager;

        AppWidgetHostView appWidgetHostView = widget.mAppWidgetHostView;
        // The new host view is cached on the widget, so later calls reuse it, including retries
        // and the same-view check above.
        if (appWidgetHostView == null) {
            appWidgetHostView =
                    mHomeAppWidgetManager.createAppWidgetHostView(widget.mAppWidgetId);
            widget.mAppWidgetHostView = appWidgetHostView;
        }

        if (appWidgetHostView != null) {
            // A deferred load stops after the host view exists but before it is wrapped, and the
            // placeholder stands in until a later non-deferred call.
            if (deferWidgetHostView) {
                showWidgetPlaceHolderView(!skipPlaceholderDelay, widget);
                return;
            }
            // An Android view can have only one parent, so the host view is detached from its
            // current one before it is wrapped.
            if (appWidgetHostView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) appWidgetHostView.getParent();
                viewGroup.removeView(appWidgetHostView);
            }
            mAppWidgetView = new TouchListeningViewWrapper(getScene(), appWidgetHostView,
                    getWidth(), getHeight(),
                    new WidgetItemViewCreator.FindBlockingContainer(getScene().getContext()));
            // Keeps the widget out of keyboard focus traversal; the property is removed again in
            // the teardown above.
            mAppWidgetView.setProperty("KeyboardFocusManager.NotFocusable");
            mAppWidgetView.setTouchEnabled(mTouchEnabled);
            // Goes into the same slot after the blocking area that the placeholder uses.
            addChildAfter(mBlockingArea, mAppWidgetView);
            setName(mContentDescription);
            getButton().setDescription(mContentDescription);

            // Cached drawing is switched on for every lifecycle state except 4; onFocus switches
            // it off again.
            updateLifecycleState();
            if (mLifeCycleState != 4) {
                mAppWidgetView.setCachedDrawingEnabled(true);
            }
        } else {
            // createAppWidgetHostView returned null, so the placeholder is shown. Unless the load
            // is deferred or skipping, the failure is reported and the retry chain starts at count
            // 0.
            showWidgetPlaceHolderView(!skipPlaceholderDelay, widget);
            if (!deferWidgetHostView && !skipPlaceholderDelay) {
                Log.e(TAG, "ProviderInfo not found, failed to init " + widget);
                int appWidgetId = widget.mAppWidgetId;
                // Example: id 12 of provider p/c gives "appWidgetHostView is null, widget id 12,
                // p/c"; INVALID_APPWIDGET_ID prints "invalid" instead of the number.
                String retryUuid = "appWidgetHostView is null, widget id " +
                        (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ?
                        appWidgetId : "invalid") +
                    ", " + widget.mPackageName + "/" + widget.mClassName;

                GaTracking.sendEvent("General", "ErrorLoadingWidget", retryUuid, 0L);
                Log.d(TAG, retryUuid);

                // The application context is used because the retries run after this call returns.
                scheduleRetryInitAppWidgetHostView(getScene().getContext().getApplicationContext(),
                        widget, 0);
            }
        }
    }

    /**
     * Posts one attempt a second on the calling thread's looper, so counts 0 to 3 give at most
     * four attempts. Each attempt builds its own host and reads provider info from the platform
     * AppWidgetManager, using the context it was given.
     */
    private void scheduleRetryInitAppWidgetHostView(
            final Context context, final AppWidget widget, final int retryCount) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Retry #" + retryCount + " loading app widget host for " + widget);

                // If another path has set the host view in the meantime, no new one is made and
                // this attempt counts as a success.
                AppWidgetHostView appWidgetHostView = widget.mAppWidgetHostView;
                if (appWidgetHostView == null) {
                    try {
                        final int appWidgetId = widget.mAppWidgetId;
                        AppWidgetHost appWidgetHost =
                                HomeAppWidgetHostFactory.createInstance(context);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        AppWidgetProviderInfo appWidgetInfo =
                                appWidgetManager.getAppWidgetInfo(appWidgetId);

                        if (appWidgetInfo != null) {
                            appWidgetHostView =
                                    appWidgetHost.createView(context, appWidgetId, appWidgetInfo);
                        }
                    } catch (Exception e) {
                        // An exception fails only this attempt; the chain then continues below as
                        // for a null result.
                        Log.d(TAG, "Retry #" + retryCount + " exception", e);
                    }
                }

                if (appWidgetHostView != null) {
                    Log.d(TAG, "Retry #" + retryCount + " succeeded.");
                    widget.mAppWidgetHostView = appWidgetHostView;
                    // Rebinds only if no wrapper is shown and the view has not been released.
                    // Passing true for skipPlaceholderDelay means a failure there cannot start a
                    // second retry chain.
                    if (mAppWidgetView == null && mHomeAppWidgetManager != null) {
                        setAppWidget(widget, mHomeAppWidgetManager, true, false);
                    }

                    // A success at count 0 is not tracked; only later successes send an event.
                    if (retryCount > 0) {
                        String retryUuid = "App widget host view loaded on retry # " + retryCount +
                                ". Widget id " + widget.mAppWidgetId + " : " + widget.mPackageName +
                                "/" + widget.mClassName;

                        GaTracking.sendEvent("General", "LoadedWidgetAfterRetry", retryUuid, 0L);
                        Log.d(TAG, retryUuid);
                    }
                } else {
                    // Counts 0, 1 and 2 schedule another attempt; count 3 is the last.
                    if (retryCount < 3) {
                        Log.d(TAG, "Retry #" + retryCount + " failed, trying again.");

                        scheduleRetryInitAppWidgetHostView(context, widget, retryCount + 1);
                    } else {
                        Log.d(TAG, "Retry #" + retryCount + " failed, giving up.");
                    }
                }
            }
        }, 1000);
    }

    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(getScene().getContext());
    }

    @Override
    public void setSize(float width, float height) {
        // Both children follow the item's size, so switching between placeholder and widget keeps
        // the same bounds.
        super.setSize(width, height);
        if (mAppWidgetView != null) {
            mAppWidgetView.setSize(width, height);
        }
        if (mWidgetPlaceHolderView != null) {
            mWidgetPlaceHolderView.setSize(width, height);
        }
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {
        // right and bottom are passed on unchanged as width and height.
        int width = right;
        int height = bottom;

        onResizeLayout(width, height);
    }

    @Override
    public void onResizeLayout(int width, int height) {
        // Does nothing until a widget view is attached. The host view's getAppWidgetInfo() must be
        // non-null, because its provider is read directly.
        if (mHomeAppWidgetManager != null && mAppWidgetView != null) {
            AppWidgetHostView appWidgetHostView = (AppWidgetHostView) mAppWidgetView.getView();
            // The manager turns this pixel size and the provider into an array read as min width,
            // min height, max width and max height.
            int[] minAndMaxSize = mHomeAppWidgetManager.getWidgetMinAndMaxSize(width, height,
                    appWidgetHostView.getAppWidgetInfo().provider);
            int minWidth = minAndMaxSize[0];
            int minHeight = minAndMaxSize[1];
            int maxWidth = minAndMaxSize[2];
            int maxHeight = minAndMaxSize[3];

            // Avoid submitting the same minWidth, minHeight, maxWidth and maxHeight
            // to the widget as we did before.
            if (minWidth != mMinWidth ||
                    minHeight != mMinHeight ||
                    maxWidth != mMaxWidth ||
                    maxHeight != mMaxHeight) {
                // Example: repeated layouts at the same size compute the same four values and skip
                // the update. Growing the item so that any value changes stores all four and sends
                // exactly one updateAppWidgetSize.
                mMinWidth = minWidth;
                mMinHeight = minHeight;
                mMaxWidth = maxWidth;
                mMaxHeight = maxHeight;
                appWidgetHostView
                        .updateAppWidgetSize(null, minWidth, minHeight, maxWidth, maxHeight);
            }
        }
    }

    @Override
    public PageItemView.ResizeInfo getResizeInfo() {
        // The item must be a WidgetItem, or the cast below fails.
        Item item = mItem;
        if (item != null && mHomeAppWidgetManager != null) {
            int appWidgetId = ((WidgetItem) item).mAppWidgetId;
            int resizeMode = mHomeAppWidgetManager.getResizeMode(appWidgetId);
            PageItemView.ResizeInfo resizeInfo = null;
            // A resize mode of 0 returns null. An id the manager rejects is logged and also yields
            // null.
            if (resizeMode != 0) {
                try {
                    GridSpan minimumSpan =
                            mHomeAppWidgetManager.getMinimumResizeSpan(appWidgetId);
                    resizeInfo = new PageItemView.ResizeInfo();
                    resizeInfo.mode = resizeMode;
                    resizeInfo.minSpanX = minimumSpan.columns;
                    resizeInfo.minSpanY = minimumSpan.rows;
                } catch (IllegalArgumentException e) {
                    Logx.e("Illegal appWidgetId " + appWidgetId + " " + e.toString());
                    return null;
                }
            }
            return resizeInfo;
        }
        return null;
    }

    @Override
    public void onRelease() {
        // Only the children and the manager reference are dropped; the host view stays cached on
        // the AppWidget, and a later setAppWidget can reuse it.
        if (mAppWidgetView != null) {
            removeChild(mAppWidgetView);
            mAppWidgetView = null;
        }
        if (mWidgetPlaceHolderView != null) {
            removeChild(mWidgetPlaceHolderView);
            mWidgetPlaceHolderView = null;
        }
        // Once the manager is cleared, pending retries no longer rebind and onRemove no longer
        // removes the widget id, so removal must run before release to take effect.
        mHomeAppWidgetManager = null;
    }

    @Override
    public void onRemove() {
        Item item = mItem;
        if (item != null && mHomeAppWidgetManager != null) {
            int appWidgetId = ((WidgetItem) item).mAppWidgetId;
            // Removes the app widget id through the manager; the child views are left in place
            // here.
            mHomeAppWidgetManager.removeAppWidget(appWidgetId);
        }
    }

    @Override
    protected void doLongPress(float x, float y) {
        super.doLongPress(x, y);
    }

    @Override
    public void onFocus() {
        // While focused, the widget draws live and its view bounds keep updating.
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(false);
            mAppWidgetView.setAutoUpdateViewBounds(true);
        }
    }

    @Override
    public void onDefocus() {
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(true);
            // With accessibility enabled, bounds keep updating after defocus.
            if (!mScene.getAccessibility().isEnabled()) {
                mAppWidgetView.setAutoUpdateViewBounds(false);
            }
        }
    }

    private void showWidgetPlaceHolderView(boolean show, AppWidget appWidget) {
        if (show) {
            // The text is chosen once, at creation: the provider's label, else
            // mContentDescription, else the loading-error string.
            if (mWidgetPlaceHolderView == null) {
                Scene scene = getScene();
                String placeholderText = null;
                if (appWidget != null) {
                    Context context = getScene().getContext();

                    // Reads provider info from the platform AppWidgetManager, so a label can show
                    // even when this view has no HomeAppWidgetManager.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    AppWidgetProviderInfo appWidgetInfo =
                            appWidgetManager.getAppWidgetInfo(appWidget.mAppWidgetId);
                    if (appWidgetInfo != null) {
                        placeholderText = appWidgetInfo.loadLabel(context.getPackageManager());
                    }
                }
                if (placeholderText == null) {
                    if (!TextUtils.isEmpty(mContentDescription)) {
                        placeholderText = mContentDescription;
                    } else {
                        String loadingString =
                                getScene().getContext().getResources().getString(
                                        R.string.home_error_loading_widget);
                        placeholderText = "" + loadingString;
                    }
                }
                mWidgetPlaceHolderView = new WidgetPlaceholderView(
                        scene, placeholderText);
                // Sized at creation; later resizes arrive through setSize.
                mWidgetPlaceHolderView.setSize(getWidth(), getHeight());
                addChildAfter(mBlockingArea, mWidgetPlaceHolderView);
            }
            mWidgetPlaceHolderView.setVisible(true);
        } else {
            if (mWidgetPlaceHolderView != null) {
                mWidgetPlaceHolderView.setVisible(false);
            }
        }
    }

    @Override
    public void setTouchEnabled(boolean touchEnabled) {
        super.setTouchEnabled(touchEnabled);
        mTouchEnabled = touchEnabled;
        if (mAppWidgetView != null) {
            mAppWidgetView.setTouchEnabled(touchEnabled);
        }
    }

    @Override
    public boolean supportResizing() {
        return true;
    }

    @Override
    public boolean supportsScaleAnimation() {
        return true;
    }

    @Override
    public ViewWrapper getViewWrapper() {
        // Null while no widget view is attached, for example while the placeholder is showing or
        // before setAppWidget runs.
        return mAppWidgetView;
    }
}
