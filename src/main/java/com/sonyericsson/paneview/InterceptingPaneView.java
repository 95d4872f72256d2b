package com.sonyericsson.paneview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InterceptingPaneView extends FindBlockingPaneView {

    private PaneViewMotionEventListener mPaneViewMotionEventListener;

    public InterceptingPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Register a listener for motion events that the application must act on.
     * The listener will be called for every motion event and must return
     * {@code true} if it has consumed the event.
     *
     * @param listener The listener that will act on motion events.
     */
    public void setPaneViewMotionEventListener(PaneViewMotionEventListener listener) {
        mPaneViewMotionEventListener = listener;
    }

    public interface PaneViewMotionEventListener {
        /**
         * Called whenever a {@link MotionEvent} is received by the PaneView that needs to be acted
         * upon by the application.
         * This listener must return true if it has acted on the event.
         * If it returns false, the same motion event will be passed on to normal event processing.
         *
         * @param ev The motion event.
         * @return {@code true} if this listener has consumed the motion event, {@code false} if not
         */
        public boolean onMotionEvent(MotionEvent ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        // Unless touch is locked, the listener sees every event first. Normal PaneView handling
        // runs only when it returns false.
        if (!mTouchIsLocked && mPaneViewMotionEventListener != null) {
            consumed = mPaneViewMotionEventListener.onMotionEvent(ev);
        }
        if (!consumed) {
            consumed = super.onTouchEvent(ev);
        }

        return consumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // Only ACTION_DOWN is offered during interception. When the listener consumes it,
        // ancestors are told not to intercept the rest of the gesture, and returning true routes
        // the remaining events to onTouchEvent here.
        if (!mTouchIsLocked && event.getAction() == MotionEvent.ACTION_DOWN
                && mPaneViewMotionEventListener != null) {
            consumed = mPaneViewMotionEventListener.onMotionEvent(event);
            if (consumed) {
                requestDisallowInterceptTouchEvent(true);
            }
        }

        if (!consumed) {
            consumed = super.onInterceptTouchEvent(event);
        }

        return consumed;
    }
}
