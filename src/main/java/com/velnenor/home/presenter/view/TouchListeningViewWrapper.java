package com.velnenor.home.presenter.view;

import android.view.View;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.HomeAppWidgetHostView;

/**
 * Extends the {@link ViewWrapper} by including a listener for consumed touches.
 */
public class TouchListeningViewWrapper extends ViewWrapper {

    /**
     * Interface definition for a callback to be invoked when a view consumes a touch and the view is
     * scrollable.
     */
    public interface TouchOnScrollableConsumedListener {
        /**
         * The callback method.
         */
        public void onTouchOnScrollableConsumed();
    }

    /**
     * The listener that will be invoked if the view consumes a touch and the view is scrollable.
     */
    public TouchOnScrollableConsumedListener mListener;

    /**
     * Creates a TouchListeningViewWrapper.
     *
     * @param scene the scene in which the component is displayed
     * @param view The View that will be wrapped
     * @param touchableWidth The width for getting the Bitmap
     * @param touchableHeight The height for getting the Bitmap
     * @param container The ViewWrapperContainer that will handle VISIBLE/INVISIBLE requests
     */
    public TouchListeningViewWrapper(Scene scene, View view, float touchableWidth,
            float touchableHeight, ViewWrapperContainer container) {
        super(scene, view, touchableWidth, touchableHeight, container);
    }

    /**
     * Creates a TouchListeningViewWrapper.
     *
     * @param scene the scene in which the component is displayed
     * @param view The View that will be wrapped
     * @param container The ViewWrapperContainer that will handle VISIBLE/INVISIBLE requests
     */
    public TouchListeningViewWrapper(Scene scene, View view, ViewWrapperContainer container) {
        super(scene, view, -1, -1, container);
    }

    @Override
    public final boolean onTouch(int id, boolean down, float worldX, float worldY,
            TouchEvent event) {
        boolean consumed = super.onTouch(id, down, worldX, worldY, event);
        // Reacts only to down touches the wrapped view consumed, and only when a listener is set.
        if (mListener != null && consumed && down) {
            boolean disallowInterceptTouchEvent = false;
            // Only these two host view types report scrollability. Any other wrapped view never
            // triggers the listener.
            if (mView instanceof HomeAppWidgetHostView) {
                disallowInterceptTouchEvent = ((HomeAppWidgetHostView) mView).mIsScrollable;
            } else if (mView instanceof AdvWidgetHostView) {
                disallowInterceptTouchEvent = ((AdvWidgetHostView) mView).mIsScrollable;
            }
            if (disallowInterceptTouchEvent) {
                mListener.onTouchOnScrollableConsumed();
            }
        }
        // The consumed result is passed through unchanged. The listener only observes.
        return consumed;
    }
}
