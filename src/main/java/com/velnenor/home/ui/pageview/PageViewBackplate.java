package com.velnenor.home.ui.pageview;

import android.view.MotionEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.GestureDetector;

/**
 * A {@link PageViewTouchArea} with a GestureDetector
 * and an PageViewBackPlateListener to report received gestures to.
 */
public class PageViewBackplate extends PageViewTouchArea {

    /**
     * Create a new PageViewBackplate.
     * @param scene Scene that this component lives in.
     * @param width Width of clickable area in pixels.
     * @param height Height of clickable area in pixels.
     */
    public PageViewBackplate(Scene scene, float width, float height) {
        super(scene, width, height);
        // Long press is enabled so the detector delivers onLongPress to the listener.
        mGestureDetector = new GestureDetector(scene.getContext());
        mGestureDetector.setLongPressEnabled(true);
    }

    /**
     * Set the PageViewBackPlateListener that will get any click and long
     * press events that happens on this component
     * @param listener The new listener.
     */
    public void setTouchListener(PageViewBackPlateListener listener) {
        // Each call replaces the listener on the detector; the listener added by an earlier call
        // is removed.
        if (mTouchListener != null) {
            mGestureDetector.removeGestureListener(mTouchListener);
        }
        mTouchListener = new TouchListener(listener);
        mGestureDetector.addGestureListener(mTouchListener);
    }

    /**
     * A listener that passes motion events to a PageViewBackPlateListener.
     */
    class TouchListener extends PageViewTouchArea.TouchListener {

        /**
         * Sets the listener to pass any events to.
         *
         * @param listener The PageViewTouchAreaListener the events should be reported to.
         */
        public TouchListener(PageViewBackPlateListener listener) {
            super(listener);
        }

        @Override
        public void onClick(float x, float y, MotionEvent sourceEvent) {
            // Local coordinates are truncated to int. Raw screen coordinates are taken from the
            // source event. With no listener set, the click is ignored.
            if (mListener != null) {
                mListener.onClick((int) x, (int) y,
                        (int) sourceEvent.getRawX(),  (int) sourceEvent.getRawY());
            }
        }

        @Override
        public boolean onLongPress(float x, float y, MotionEvent sourceEvent) {
            // With no listener set, false is returned, so the long press is reported as not
            // handled.
            return  (mListener != null) ? mListener.onLongPress((int) x,
                            (int) y, (int) sourceEvent.getRawX(),  (int) sourceEvent.getRawY())
                            : false;
        }
    }

    /**
     * The listener interface for receiving click and long press events
     * from a PageViewBackplate.
     */
    public interface PageViewBackPlateListener extends PageViewTouchAreaListener {
    }

}
