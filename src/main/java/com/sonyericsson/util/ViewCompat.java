package com.sonyericsson.util;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class for accessing/using some new functions in Views without breaking backwards compatiblity.
 */
public abstract class ViewCompat {
    private ViewCompat(View view) {
        mView = view;
    }

    protected final View mView;

    /**
     * Causes the runnable to be added to the message queue, to be run after the specified amount
     * of time elapses.
     * The runnable will be run on the user interface thread.
     * This method can be invoked from outside of the UI thread only when this View is
     * attached to a window.
     * 
     * @param action The Runnable that will be executed.
     * @param delayMillis
     *            The delay (in milliseconds) until the Runnable will be executed.
     * @see View#postDelayed(Runnable, long);
     * @see View#postOnAnimation(Runnable)
     */
    public abstract void postOnAnimation(Runnable action, long delayMillis);

    /**
     * Cause an invalidate to happen on the next animation time step, typically the next display
     * frame.
     * <p>
     * This method can be invoked from outside of the UI thread only when this View is attached to
     * a window.
     * </p>
     * 
     * @see View#invalidate()
     * @see View#postInvalidateOnAnimation()
     */
    public abstract void postInvalidateOnAnimation();

    /**
     * Cause an invalidate of the specified area to happen on the next animation time step,
     * typically the next display frame.
     * <p>
     * This method can be invoked from outside of the UI thread only when this View is attached to
     * a window.
     * </p>
     * 
     * @param dirty The area that needs to be invalidated.
     * @see View#invalidate(Rect)
     * @see View#postInvalidateOnAnimation(int, int, int, int)
     */
    public abstract void postInvalidateOnAnimation(Rect dirty);

    /**
     * Construct a new instance of class with correct implementations.
     * 
     * @param view The {@link View} to compat.
     * @return An object that implements the methods.
     */
    public static ViewCompat newInstance(View view) {
        // Picks the implementation from the runtime SDK level. JELLY_BEAN and later get the
        // animation-frame variants; older releases get the plain View equivalents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return new JellyBeanImpl(view);
        } else {
            return new BackCompatImpl(view);
        }
    }

    private static final class BackCompatImpl extends ViewCompat {
        private BackCompatImpl(View view) {
            super(view);
        }

        @Override
        public void postOnAnimation(Runnable action, long delayMillis) {
            // Older releases cannot post to the next animation frame, so the runnable is posted
            // with the given delay instead.
            mView.postDelayed(action, delayMillis);
        }

        @Override
        public void postInvalidateOnAnimation() {
            mView.invalidate();
        }

        @Override
        public void postInvalidateOnAnimation(Rect dirty) {
            mView.invalidate(dirty);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static final class JellyBeanImpl extends ViewCompat {
        /**
         * These methods are looked up by reflection, once per process, when this class is first
         * initialized. Only newInstance on JELLY_BEAN or later creates it.
         */
        private final static Method sPostOnAnimationFunc;
        private final static Method sPostInvalidateOnAnimationFunc;
        private final static Method sPostInvalidateRectOnAnimationFunc;

        static {
            try {
                final Class<View> clz = View.class;
                sPostOnAnimationFunc = clz.getMethod(
                        "postOnAnimation", Runnable.class);
                sPostInvalidateOnAnimationFunc = clz.getMethod(
                        "postInvalidateOnAnimation");
                sPostInvalidateRectOnAnimationFunc = clz.getMethod(
                        "postInvalidateOnAnimation",
                        int.class, int.class, int.class, int.class);
            } catch (NoSuchMethodException e) {
                // A RuntimeException thrown from a static initializer reaches the caller wrapped
                // in ExceptionInInitializerError, and later uses of this class then fail to load
                // it.
                throw new RuntimeException(e);
            }
        };

        private JellyBeanImpl(View view) {
            super(view);
        }

        /**
         * Rethrows the checked reflection exceptions as unchecked ones so callers need no try
         * block. An exception thrown by the View method itself arrives here wrapped in
         * InvocationTargetException.
         */
        private void invokeSafely(Method method, Object receiver, Object... args) {
            try {
                method.invoke(receiver, args);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void postOnAnimation(Runnable action, long delayMillis) {
            // delayMillis is ignored here.
            invokeSafely(sPostOnAnimationFunc, mView, action);
        }

        @Override
        public void postInvalidateOnAnimation() {
            invokeSafely(sPostInvalidateOnAnimationFunc, mView);
        }

        @Override
        public void postInvalidateOnAnimation(Rect dirty) {
            // The Rect fields are passed in left, top, right, bottom order to match the four-int
            // overload. dirty must not be null.
            invokeSafely(sPostInvalidateRectOnAnimationFunc, mView,
                    dirty.left, dirty.top, dirty.right, dirty.bottom);
        }
    }

}
