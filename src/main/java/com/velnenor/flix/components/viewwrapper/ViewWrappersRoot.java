/*
 * Links ViewWrapper components into a real Android view tree and tracks keyboard focus among their
 * views. attachTo puts a RootView into a layout. Each wrapper registered through addComponent can
 * have its container added under that RootView and always gets an entry in a view-to-wrapper map.
 * RootView reads the map during measure and layout, re-measuring and re-laying out only the views
 * that requested layout, and it draws nothing and takes no touch or generic motion events.
 * Descendant focus stays blocked until setFocus opens it, and focus moves are reported to a
 * ViewWrapperFocusListener along with the wrapper that owns the newly focused view.
 */
package com.velnenor.flix.components.viewwrapper;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class ViewWrappersRoot {

    protected final RootView mRootView;

    /**
     * Keyed by each wrapped view; every access locks on the map itself.
     */
    protected final HashMap<View, ViewWrapper> mViewWrapperMap =
            new HashMap<View, ViewWrapper>();

    protected ViewWrapperFocusListener mFocusListener;

    ViewTreeObserver.OnGlobalFocusChangeListener mOnGlobalFocusChangeListener;

    public ViewWrappersRoot(Context context) {
        mRootView = new RootView(context);
        // Fires when focus changes anywhere in the window's view tree; when focus goes to no view,
        // this root's tracked focus is cleared and descendants are blocked again.
        mOnGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (newFocus == null) {
                    ViewWrappersRoot.this.clearFocus();
                }
            }
        };
    }

    public final void attachTo(ViewGroup layout) {
        layout.addView(mRootView);
    }

    public final void detach() {
        // Does nothing when the root view has no ViewGroup parent.
        final ViewParent parent = mRootView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(mRootView);
        }
    }

    public final boolean addComponent(ViewWrapper component, boolean updateViewHierarchy) {
        View view = component.getView();
        synchronized (mViewWrapperMap) {
            // A view added twice replaces its earlier entry.
            mViewWrapperMap.put(view, component);
        }
        if (view instanceof AppWidgetHostView) {
            // setIsRootNamespace is hidden, so it is called through reflection
            try {
                // If the reflective call fails, only a debug-build warning is logged; the
                // component stays registered.
                Method method = View.class.getDeclaredMethod("setIsRootNamespace", boolean.class);
                method.invoke(view, false);
            } catch (NoSuchMethodException e) {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            } catch (IllegalAccessException e) {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            } catch (InvocationTargetException e) {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            }
        }
        if (updateViewHierarchy) {
            ViewGroup container = component.getContainer();
            // Returns true only when the container is added here; a container that already has a
            // parent is left where it is.
            if (container.getParent() == null) {
                mRootView.addView(container);
                return true;
            }
        }
        return false;
    }

    public final void removeComponent(ViewWrapper component, boolean updateViewHierarchy) {
        if (updateViewHierarchy) {
            // Unlike addComponent, the container is removed without checking who its parent is.
            mRootView.removeView(component.getContainer());
        }
        synchronized (mViewWrapperMap) {
            mViewWrapperMap.remove(component.getView());
        }
    }

    public final boolean focus(ViewWrapper viewWrapper, int direction) {
        return mRootView.setFocus(viewWrapper.getView(), direction);
    }

    public final void clearFocus() {
        mRootView.focusLost();
    }

    public final void returnFocus() {
        mRootView.returnFocus();
    }

    public final void setFocusListener(ViewWrapperFocusListener listener) {
        mFocusListener = listener;
    }

    public final ViewWrapper findViewWrapper(View view) {
        synchronized (mViewWrapperMap) {
            // Any descendant is first mapped to the view directly inside its container; views
            // outside every container give null.
            return mViewWrapperMap.get(mRootView.findWrappedView(view));
        }
    }

    protected final void notifyViewWrapperFocusEvent(int event, View newFocus, int direction) {
        // With no focus target there is nothing to look up, and the listener is not called.
        if (newFocus == null) {
            return;
        }

        ViewWrapper newViewWrapper = findViewWrapper(newFocus);
        if (mFocusListener != null) {
            mFocusListener.onViewWrapperFocusEvent(this, event, newViewWrapper, newFocus,
                    direction);
        }
    }

    public static interface ViewWrapperFocusListener {

        public void onViewWrapperFocusEvent(ViewWrappersRoot root, int event,
                ViewWrapper newFocusViewWrapper, View newFocus, int direction);
    }

    public final class RootView extends ViewGroup {

        protected View mFocusedBaseView;

        protected boolean mReturnFocus;

        public RootView(Context context) {
            super(context);
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
            // Wrapped views cannot take focus on their own until setFocus switches this to
            // FOCUS_BEFORE_DESCENDANTS.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }

        /**
         * Each ViewWrapper draws into the scene itself, so the root draws nothing.
         */
        @Override
        public final void draw(Canvas canvas) {
        }

        @Override
        protected final void dispatchDraw(Canvas canvas) {
        }

        @Override
        public final boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent ev) {
            // Touch reaches wrapped views only through ViewWrapper.onTouch, never through this
            // view tree.
            return false;
        }

        @Override
        public final boolean isLayoutRequested() {
            // Always false, so the framework never treats this root as already waiting for layout.
            return false;
        }

        protected final boolean setFocus(View view, int direction) {
            // Unblocks descendants and requests focus; on success, it records the base view and
            // reports focus gained for the view that actually holds focus, which can be a
            // descendant.
            if (view != null) {
                setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
                boolean result = view.requestFocus(direction);
                if (result) {
                    View currentFocus = findFocus();
                    mFocusedBaseView = findWrappedView(currentFocus);
                    // Send focus gained (1) for current focused view
                    notifyViewWrapperFocusEvent(1, currentFocus, direction);
                }
                return result;
            }

            // A null view clears focus; the current holder is read before clearing so the loss can
            // be reported for it, and true is returned.
            final View currentFocus = findFocus();

            clearAndBlockFocus();

            notifyViewWrapperFocusEvent(0, currentFocus, direction);
            return true;
        }

        protected final void focusLost() {
            // Reports the tracked base view rather than the focused descendant, with FOCUS_DOWN as
            // the direction; nothing is reported when no base view was tracked.
            final View currentFocus = mFocusedBaseView;
            clearAndBlockFocus();
            notifyViewWrapperFocusEvent(3, currentFocus, View.FOCUS_DOWN);
        }

        protected final void returnFocus() {
            // One-shot flag: the next focus loss inside handleFocusSearch keeps descendants
            // unblocked, and then the flag resets.
            mReturnFocus = true;
        }

        private void clearAndBlockFocus() {
            blockFocus();
            super.clearFocus();
        }

        private void blockFocus() {
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            mFocusedBaseView = null;
        }

        /**
         * Returns the ancestor of the supplied view (or the view itself) that is the direct
         * child of a ViewWrapperContainer, or null if there is none.
         */
        protected View findWrappedView(View view) {
            if (view != null) {
                // Example: for a button inside a layout that sits in a container, the loop steps
                // once and returns the layout; a view whose parent chain ends before any container
                // gives null.
                for (ViewParent parent = view.getParent();
                        !(parent instanceof ViewWrapper.ViewWrapperContainer);
                        parent = parent.getParent()) {
                    if (parent == null || !(parent instanceof View)) {
                        return null;
                    }
                    view = (View)parent;
                }
            }
            return view;
        }

        @Override
        public final View focusSearch(int direction) {
            // While a wrapped view has focus, the search is limited to its container.
            View nextFocus = mFocusedBaseView == null ? super.focusSearch(direction) :
                    findNextFocusInFocusedBaseView(null, direction);
            return handleFocusSearch(null, nextFocus, direction);
        }

        @Override
        public final View focusSearch(View focused, int direction) {
            // While a wrapped view has focus, the search is limited to its container.
            View nextFocus = mFocusedBaseView == null ? super.focusSearch(focused, direction) :
                findNextFocusInFocusedBaseView(focused, direction);
            return handleFocusSearch(focused, nextFocus, direction);
        }

        private View findNextFocusInFocusedBaseView(View focused, int direction) {
            // Returns null when nothing is tracked, when focused lies under a different wrapped
            // view, or when the base view is no longer inside a container.
            if (mFocusedBaseView == null || (focused == null ? false :
                    mFocusedBaseView != findWrappedView(focused))
                    || !(mFocusedBaseView.getParent() instanceof ViewWrapper.ViewWrapperContainer)) {
                return null;
            }
            final ViewWrapper.ViewWrapperContainer viewWrapper =
                    (ViewWrapper.ViewWrapperContainer)mFocusedBaseView.getParent();
            FocusFinder finder = FocusFinder.getInstance();
            // The search root is the base view's container, so focus cannot leave it through this
            // path.
            return finder.findNextFocus(viewWrapper, focused, direction);
        }

        private View handleFocusSearch(View focused, View nextFocus, int direction) {
            // If focused & nextFocus are the same, then nothing should happen and null returned.
            // If not the same but nextFocus is not null, send focus gained to the view wrapper of
            // nextFocus.
            if (focused == nextFocus) {
                // Equal views, including both being null, produce no move and no event.
                return null; // Nothing to focus
            } else if (nextFocus == null) {
                // The search found nothing, so loss is reported for the focused view; descendants
                // are blocked again unless returnFocus was called or some view still holds focus.
                notifyViewWrapperFocusEvent(0, focused, direction);
                if (!mReturnFocus && findFocus() == null) {
                    blockFocus();
                }
                mReturnFocus = false;
            } else {
                final View nextBase = findWrappedView(nextFocus);
                if (mFocusedBaseView == null) {
                    mFocusedBaseView = nextBase;
                    // Only focus gained (1) should be sent since there was no previous focus.
                    notifyViewWrapperFocusEvent(1, nextFocus, direction);
                } else if (nextBase == mFocusedBaseView) { // The base or wrapped view are the same
                    // A move within the same wrapped view reports event 2, and the move goes
                    // ahead.
                    notifyViewWrapperFocusEvent(2, nextFocus, direction);
                } else {
                    // Focus has moved to another view wrapper, notify the now losing
                    // view wrapper.
                    notifyViewWrapperFocusEvent(0, focused, direction);
                    if (!mReturnFocus && findFocus() == null) {
                        blockFocus();
                    }
                    mReturnFocus = false;
                    // A move into another wrapper is refused by returning null; only the loss is
                    // reported, for the view being left.
                    return null;
                }
                return nextFocus;
            }
            return null;
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    // Only wrappers whose view asked for layout are re-measured, at their own
                    // sizes; the specs given to RootView are not applied to them.
                    if (entry.getKey().isLayoutRequested()) {
                        entry.getValue().handleOnMeasure();
                    }
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected final void onLayout(boolean changed, int l, int t, int r, int b) {
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    if (entry.getKey().isLayoutRequested()) {
                        // Same selection as onMeasure; the root places no children itself, and
                        // each wrapper lays its container out at 0,0.
                        entry.getValue().handleOnLayout();
                    }
                }
            }
        }

        @Override
        protected final void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registered only while attached, matching the removal in onDetachedFromWindow.
            getViewTreeObserver().addOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
        }

        @Override
        protected final void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            getViewTreeObserver().removeOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
        }
    }
}
