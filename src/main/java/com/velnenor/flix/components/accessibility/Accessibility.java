package com.velnenor.flix.components.accessibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;

/**
 * Provides access to the Android accessibility subsystem. For this to
 * work, accessibility must first have been set up using
 * {@code SceneView.setupAccessibility()}.
 *
 */
public class Accessibility {
    /**
     * An AccessibilityDelegateView is not visible and can not be focused as it is a "invisible"
     * focusable view that is needed by the Accessibility class to send and receive actions to/from
     * the {@code AccessibilityService} that is provided and controlled by the views context.
     */
    protected static final class AccessibilityDelegateView extends View {
        /**
         * Constructor, creates a invisible view.
         * @param context the context to use
         */
        public AccessibilityDelegateView(Context context) {
            super(context);
            // Kept important for accessibility so services receive the events, announcements
            // and actions that go through it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * Always return true as the View is invisible but still should be able to be focused.
         * @return true
         */
        @Override
        public final boolean isFocused() {
            // Reports focus unconditionally because the view is never drawn or touched, so it
            // cannot gain focus in the normal way.
            return true;
        }

        /**
         * Returns whether the {@link View} is considered actually shown on the screen since it is
         * only a virtual view. This is different to {@link View#getVisibility()}, which returns
         * whether the {@link View} was made visible explicitly.
         * @return returns whether the view is shown on the screen
         */
        @Override
        public final boolean isShown() {
            // Counts as shown exactly while attached. isEnabled uses the same parent check, so
            // detaching the delegate silences every event.
            return getParent() != null;
        }

        /**
         * Does not do anything since it is an invisible view.
         */
        @Override
        public final void draw(Canvas canvas) {
            // Empty
        }

        /**
         * Does not do anything since it is an invisible view.
         */
        @Override
        protected final void dispatchDraw(Canvas canvas) {
            // Empty
        }

        /**
         * Does not do anything since it is an invisible view.
         */
        @Override
        public final boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Returning false leaves generic motion events unconsumed.
            return false;
        }

        /**
         * Does not do anything since it is an invisible view.
         */
        @Override
        public final boolean dispatchTouchEvent(MotionEvent event) {
            // Returning false leaves touch events unconsumed.
            return false;
        }
    }

    /**
     * Contains flix specific accessibility actions. Types: 1 sends an event, 2 announces a
     * description, 3 performs an action, 4 plays a sound effect and 5 performs haptic feedback.
     */
    protected static final class AccessibilityRunnable implements Runnable {
        protected int mAction;
        protected int mType;
        protected View mAccessibilityView;
        protected Bundle mArguments;
        protected String mDescription;
        /**
         * Shared by all instances and threads, and always accessed while synchronized on the list
         * itself. It never shrinks, so it holds as many instances as were ever outstanding at
         * once.
         */
        private static final ArrayList<AccessibilityRunnable> sPool = new ArrayList<>();

        /*
         * Use {@link AccessibilityRunnable#obtain(int, View, int, String)} to get a instance and
         * not create a new object directly.
         */
        private AccessibilityRunnable() {
            // Empty
        }

        /**
         * Gets an instance of this class from the object pool, or a new one if the pool is empty.
         *
         * @param type
         *            the type of action to be executed
         * @param view
         *            the view to execute the action on
         * @param action
         *            the action to perform or event to send
         * @param description
         *            the description to announce
         * @return an instance of this class
         */
        public static AccessibilityRunnable obtain(int type, View view, int action,
                String description) {
            AccessibilityRunnable runnable;
            synchronized (sPool) {
                if (sPool.isEmpty()) {
                    runnable = new AccessibilityRunnable();
                } else {
                    // Takes from the end, which needs no shifting of the ArrayList.
                    runnable = sPool.remove(sPool.size() - 1);
                }
            }
            // Runs outside the lock. The instance has left the pool, so no other caller can obtain
            // it meanwhile.
            runnable.set(type, view, action, description);
            return runnable;
        }

        /**
         * Sets the fields to the given values.
         *
         * @param type
         *            the type of action to perform
         * @param view
         *            the view to execute the action on
         * @param action
         *            the action that should be sent or performed
         * @param description
         *            the description to announce
         */
        private void set(int type, View view, int action, String description) {
            mType = type;
            mAccessibilityView = view;
            mAction = action;
            // Arguments always start null and nothing here sets them, so type 3 actions run with
            // null arguments.
            mArguments = null;
            mDescription = description;
        }

        @Override
        public final void run() {
            // Type numbers follow the class comment. Any other type does nothing but is still
            // recycled.
            switch (mType) {
                case 1:
                    // Set before we send the event so that it is read by the talkback service.
                    mAccessibilityView.setContentDescription(mDescription);
                    mAccessibilityView.sendAccessibilityEvent(mAction);
                    break;
                case 2:
                    // Reset before we announce so that it's possible to announce it again if the
                    // action is the same.
                    mAccessibilityView.setContentDescription("");
                    mAccessibilityView.announceForAccessibility(mDescription);
                    break;
                case 3:
                    mAccessibilityView.performAccessibilityAction(mAction, mArguments);
                    break;
                case 4:
                    mAccessibilityView.playSoundEffect(mAction);
                    break;
                case 5:
                    mAccessibilityView.performHapticFeedback(
                            HapticFeedbackConstants.LONG_PRESS);
                    break;
                default:
                    // Do nothing
            }
            // Afterwards the instance is back in the pool and may be handed out again at once.
            // Callers must not keep it or run it twice.
            recycle();
        }

        /**
         * Recycle the fields in this object for later use.
         */
        private void recycle() {
            if (this != null) {
                set(0, null, 0, null);
                synchronized (sPool) {
                    sPool.add(this);
                }
            }
        }
    }

    private final AccessibilityManager mAccessibilityManager;
    public final View mAccessibilityView;
    public TextToSpeech mTextToSpeech = null;

    /**
     * Creates a new instance. In the constructor, the default accessibility view is initialized
     * as an invisible view.
     * Allows the app to access features of the TalkBack service.
     * Send events to the service to generate feedback to the user.
     */
    public Accessibility(Context context) {
        mAccessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        mAccessibilityView = new AccessibilityDelegateView(context);
        // The empty listener makes the delegate clickable. An ACTION_CLICK performed on it can
        // then succeed and play the click sound.
        mAccessibilityView.setOnClickListener(v -> { });
    }

    /**
     * Sends an accessibility event of the specified type to the attached service. This method does
     * nothing if the accessibility is not enabled.
     * <p>
     * The given String is set as a so called content description of the View. That means that
     * the TalkBack service reads this given String out. This text is in the same way read out
     * for all types of events sent with this method.
     * </p>
     *
     * @param eventType
     *            the type of event to send
     * @param description
     *            the content description to use in the event
     */
    public final void sendEvent(int eventType, String description) {
        // Does nothing unless the manager is enabled and the delegate has a parent.
        if (isEnabled()) {
            // On API 26 and later only announcements go to TextToSpeech. Every other event type
            // still goes through the view.
            if (eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT && needsToSpeakThroughTextToSpeech()) {
                speakThroughTextToSpeech(mAccessibilityView.getContext(), description);
            } else {
                AccessibilityRunnable runnable =
                        AccessibilityRunnable.obtain(1,
                                mAccessibilityView, eventType, description);
                // post returns false when the runnable cannot be queued. It then runs at once on
                // the calling thread, so the pooled instance is still recycled.
                if (!mAccessibilityView.post(runnable)) {
                    runnable.run();
                }
            }
        }
    }

    public static boolean needsToSpeakThroughTextToSpeech() {
        // True from API 26 (O).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Hack to {@link View#announceForAccessibility(CharSequence)} on Android API >= 26
     */
    @TargetApi(21)
    final void speakThroughTextToSpeech(Context context, String description) {
        // Speaks only while touch exploration is on; otherwise the description is dropped.
        if (!mAccessibilityManager.isTouchExplorationEnabled()) {
            return;
        }

        if (mTextToSpeech == null) {
            // The engine is created once and kept. This first description is spoken from the init
            // callback, and later calls reuse the engine.
            mTextToSpeech = new TextToSpeech(context, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                            .build();
                    // Accessibility usage routes the speech as accessibility audio.
                    mTextToSpeech.setAudioAttributes(audioAttributes);

                    // QUEUE_FLUSH cuts off anything still being spoken, so only the latest
                    // description is heard.
                    mTextToSpeech.speak(description, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    Logx.w("Accessibility", "TTS initialization failed!");
                    // A failed engine is released and the field cleared so the next call tries to
                    // create a new one.
                    mTextToSpeech.shutdown();
                    mTextToSpeech = null;
                }
            });
        } else {
            mTextToSpeech.speak(description, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    /**
     * Checks if accessibility is currently enabled.
     * @return true if its enabled, false otherwise
     */
    public final boolean isEnabled() {
        // Both conditions are required: a system that is enabled but has no attached delegate
        // counts as disabled.
        return mAccessibilityManager.isEnabled() && mAccessibilityView.getParent() != null;
    }

    /**
     * Performs the given accessibility action.
     *
     * @param action
     *            the action to perform
     */
    public final void performAction(int action) {
        // Posted regardless of isEnabled. Arguments are always null.
        AccessibilityRunnable runnable = AccessibilityRunnable.obtain(
                3,
                mAccessibilityView, action, null);
        if (!mAccessibilityView.post(runnable)) {
            runnable.run();
        }
    }
}
