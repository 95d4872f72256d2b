/*
 * Hosts an advanced home-screen widget inside a page item. The widget's host view is wrapped in an
 * AdvWidgetComponent; when the widget is missing, fails to initialize, or safe mode is on, a
 * WidgetPlaceholderView with the widget label or an error text is shown instead. setAdvancedWidget
 * swaps the component and the placeholder, and a failure that newly reveals the placeholder is
 * logged and tracked as a non-fatal exception. Lifecycle, focus, size and touch calls reach the
 * component and its widget only while a component exists. Focus changes toggle cached drawing for
 * widgets that ask for a hardware layer, and onRelease removes both children.
 */
package com.velnenor.home.presenter.view;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.TouchBlockingPageItemView;
import com.velnenor.home.ui.widget.AdvWidgetException;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

public final class AdvWidgetItemView extends TouchBlockingPageItemView
        implements HasViewWrapper {

    /**
     * Null until a widget is attached successfully; every lifecycle and focus override checks it
     * before forwarding.
     */
    public AdvWidgetComponent mAdvWidgetComponent;

    /**
     * Created on first show and afterwards only toggled visible or hidden, so one placeholder
     * exists per view until onRelease clears it.
     */
    private WidgetPlaceholderView mWidgetPlaceholderView;
    /**
     * Copied from the provider info on attach; while true, cached drawing is on when defocused and
     * off when focused.
     */
    private boolean mHardwareLayer;

    /**
     * Constructor
     * @param scene A scene
     * @param item An advanced widget item
     * @param listener An Page item view Listener
     */
    public AdvWidgetItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener);
        mAnimateClick = false;
        setName(item.getPackageName());
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAdvWidgetComponent;
    }

    /**
     * @param advancedWidget The advanced widget to attach to the view.
     * @param advancedWidgetManager The manager for the widgets.
     * @param isDefault A boolean indicating whether this item shall be handled as a default item.
     * @param isSafeMode If in safe mode, widgets will not be initialized and widget place holeder
     * view will be shown.
     */
    public void setAdvancedWidget(HomeAdvWidget advancedWidget,
            HomeAdvWidgetManager advancedWidgetManager, boolean isDefault, boolean isSafeMode) {
        // The current component is kept when the new widget uses the very same host view;
        // otherwise it is detached, and the name and button description are cleared before the new
        // widget is handled.
        if (mAdvWidgetComponent != null) {
            if (advancedWidget != null && mAdvWidgetComponent.mHomeAdvWidget != null
                    && advancedWidget.mHostView != null && advancedWidget.mHostView ==
                    mAdvWidgetComponent.mHomeAdvWidget.mHostView) {
                return;
            }
            mAdvWidgetComponent.removeProperty("KeyboardFocusManager.NotFocusable");
            removeChild(mAdvWidgetComponent);
            mAdvWidgetComponent = null;
            setName("");
            getButton().setDescription("");
        }
        // Hides any placeholder first; the branches below show it again if the new widget cannot
        // be displayed.
        showWidgetPlaceHolderView(false /* show */, advancedWidget);
        if (advancedWidget != null) {
            if (isSafeMode) {
                // In safe mode the widget is never initialized: a default item shows nothing, a
                // non-default item shows the placeholder, and no failure is tracked.
                showWidgetPlaceHolderView(!isDefault /* show */, advancedWidget);
                return;
            }
            boolean widgetInitialized = advancedWidgetManager.initializeWidget(advancedWidget);
            if (widgetInitialized && advancedWidget.mHostView != null) {
                AdvWidgetHostView hostView = advancedWidget.mHostView;
                // A host view may still sit in an earlier wrapper container; it is detached there
                // because an Android view can have only one parent and the new component must
                // attach it.
                if (hostView.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                    ((ViewGroup) hostView.getParent()).removeView(hostView);
                }

                mAdvWidgetComponent = new AdvWidgetComponent(getScene(), advancedWidget,
                        new WidgetItemViewCreator.FindBlockingContainer(getScene().getContext()));
                mAdvWidgetComponent.setProperty("KeyboardFocusManager.NotFocusable");
                addChildAfter(mBlockingArea, mAdvWidgetComponent);

                setName(advancedWidget.mAdvWidgetProviderInfo.label);
                getButton().setDescription(advancedWidget.mAdvWidgetProviderInfo.label);
                // Runs after mAdvWidgetComponent is set, since the lifecycle overrides below do
                // nothing while it is null. Cached drawing starts enabled only for hardware-layer
                // widgets when mLifeCycleState is not 4.
                updateLifecycleState();
                mHardwareLayer = advancedWidget.mAdvWidgetProviderInfo.useHardwareLayer;
                if (mHardwareLayer && mLifeCycleState != 4) {
                    mAdvWidgetComponent.setCachedDrawingEnabled(true);
                }
            } else {
                // Tracking happens only when the placeholder becomes newly visible, so a failure
                // on an already shown placeholder is not reported again. The message names each
                // failed step; for example, failed initialization with a null host view gives
                // "initialization failed, host view is null, " followed by the widget description.
                boolean showWidgetFailedView = showWidgetPlaceHolderView(!isDefault, advancedWidget);
                if (showWidgetFailedView) {
                    trackErrorLoadingWidget((widgetInitialized ? "" : "initialization failed, ")
                            + (advancedWidget.mHostView != null ? "" : "host view is null, ")
                            + AdvWidgetExceptionHandler.buildWidgetDescription(getScene().getContext(),
                                    advancedWidget.getPackageName(), advancedWidget.getClassName()));
                }
            }
        } else {
            // With no widget at all, a non-default item shows the generic error placeholder, and
            // the failure is tracked only outside safe mode.
            boolean showWidgetFailedView = showWidgetPlaceHolderView(!isDefault, advancedWidget);
            if (showWidgetFailedView && !isSafeMode) {
                trackErrorLoadingWidget("HomeAdvWidget is null");
            }
        }
    }

    private static void trackErrorLoadingWidget(String description) {
        // Wrapping the text in an AdvWidgetException gives both the log and the non-fatal tracker
        // a stack trace with the "ErrorLoadingWidget:" message.
        AdvWidgetException ex = new AdvWidgetException("ErrorLoadingWidget:" + description);
        Log.e("AdvWidgetItemView", "ErrorLoadingWidget", ex);
        TrackingUtil.trackNonFatalException(Thread.currentThread(), ex);
    }

    /**
     * @param show Boolean property that control whether the placeholder will be shown.
     * @param advancedWidget If null, a default error message will be shown.
     * @return true if the widget placeholder was not visible before and is now set to be visible
     */
    private boolean showWidgetPlaceHolderView(boolean show, HomeAdvWidget advancedWidget) {
        boolean showWidgetFailedView = false;
        if (show) {
            // Label choice: the provider label when provider info exists; the error text plus
            // class name when it is missing; the plain error text when there is no widget or the
            // provider label is null.
            if (mWidgetPlaceholderView == null) {
                String placeholderLabel = null;
                Scene scene = getScene();
                if (advancedWidget != null) {
                    AdvWidgetProviderInfo advWidgetProviderInfo =
                            advancedWidget.mAdvWidgetProviderInfo;
                    if (advWidgetProviderInfo != null) {
                        placeholderLabel = advWidgetProviderInfo.label;
                    } else {
                        placeholderLabel = createErrorLabel(advancedWidget);
                    }
                }
                if (placeholderLabel == null) {
                    placeholderLabel = createErrorLabel(null);
                }
                mWidgetPlaceholderView = new WidgetPlaceholderView(scene, placeholderLabel);
                addChildAfter(mBlockingArea, mWidgetPlaceholderView);
                showWidgetFailedView = true;
            } else if (!mWidgetPlaceholderView.isSetToVisible()) {
                showWidgetFailedView = true;
            }
            mWidgetPlaceholderView.setVisible(true);
        } else if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setVisible(false);
        }
        return showWidgetFailedView;
    }

    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(getScene().getContext());
    }

    @Override
    protected void doLongPress(float x, float y) {
        super.doLongPress(x, y);
    }

    @Override
    public void setSize(float width, float height) {
        // Both children are given this view's size so the widget or placeholder fills the item.
        super.setSize(width, height);
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setSize(width, height);
        }
        if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setSize(width, height);
        }
    }

    @Override
    public void onLayout(int l, int t, int r, int b) {
        setSize(l, t);
    }

    @Override
    public boolean supportResizing() {
        return true;
    }

    @Override
    public ResizeInfo getResizeInfo() {
        // Returns null, meaning not resizable, when no component is attached or resizeMode is 0.
        // Each minimum span is the smaller of the resize minimum and the normal minimum; for
        // example, minResizeSpanX 1 and minSpanX 2 give minSpanX 1.
        ResizeInfo resizeInfo = null;
        AdvWidgetProviderInfo advWidgetProviderInfo = null;
        if (mAdvWidgetComponent != null) {
            advWidgetProviderInfo = mAdvWidgetComponent.mHomeAdvWidget.mAdvWidgetProviderInfo;
        }
        if (advWidgetProviderInfo != null && advWidgetProviderInfo.resizeMode != 0) {
            resizeInfo = new ResizeInfo();
            resizeInfo.mode = advWidgetProviderInfo.resizeMode;
            resizeInfo.minSpanX = Math.min(advWidgetProviderInfo.minResizeSpanX,
                    advWidgetProviderInfo.minSpanX);
            resizeInfo.minSpanY = Math.min(advWidgetProviderInfo.minResizeSpanY,
                    advWidgetProviderInfo.minSpanY);
        }
        return resizeInfo;
    }

    @Override
    public boolean supportsScaleAnimation() {
        return true;
    }

    @Override
    public void onRelease() {
        // Detaches and clears both children, so a later setAdvancedWidget starts without a
        // component and builds a fresh placeholder.
        if (mAdvWidgetComponent != null) {
            removeChild(mAdvWidgetComponent);
            mAdvWidgetComponent = null;
        }
        if (mWidgetPlaceholderView != null) {
            removeChild(mWidgetPlaceholderView);
            mWidgetPlaceholderView = null;
        }
    }

    @Override
    public void onCreate() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onCreate();
        }
    }

    @Override
    public void onStart() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onStart();
        }
    }

    @Override
    public void onResume() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onResume();
        }
    }

    @Override
    public void onFocus() {
        if (mAdvWidgetComponent != null) {
            // Undoes the defocused state: hardware-layer widgets stop cached drawing before the
            // widget gets onFocus, and view bounds auto-update is switched on.
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(false);
            }
            mAdvWidgetComponent.mHomeAdvWidget.onFocus();
            mAdvWidgetComponent.setAutoUpdateViewBounds(true);
        }
    }

    @Override
    public void onDefocus() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onDefocus();

            // View bounds keep auto-updating after defocus only while accessibility is enabled.
            if (!mScene.getAccessibility().isEnabled()) {
                mAdvWidgetComponent.setAutoUpdateViewBounds(false);
            }

            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onPause();
        }
    }

    @Override
    public void onStop() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.mHomeAdvWidget.onDestroy();
        }
    }

    private String createErrorLabel(HomeAdvWidget widget) {
        Resources res = getScene().getContext().getResources();
        // Builds the resource error text, adding the widget class name on a second line when a
        // widget is given.
        StringBuilder label = new StringBuilder(res.getString(R.string.home_error_loading_widget));
        if (widget != null) {
            label.append('\n').append(widget.getClassName());
        }
        return label.toString();
    }

    @Override
    public void setTouchEnabled(boolean touchEnabled) {
        super.setTouchEnabled(touchEnabled);
        // Forwarded so that the widget component follows this view's touch state.
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setTouchEnabled(touchEnabled);
        }
    }
}
