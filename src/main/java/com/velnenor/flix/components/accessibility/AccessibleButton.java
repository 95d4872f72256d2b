package com.velnenor.flix.components.accessibility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility.AccessibilityRunnable;

/**
 * A component that is a button which has added support for accessibility and/or keyboard focus.
 * It is possible to set a description that is announced by accessibility tools like TalkBack.
 */
public class AccessibleButton extends Button implements KeyboardFocusManager.Focusable {

    protected String mDescription;
    private RectF mAccessibilityRect;
    private float mAccessibilityRectCornerRadius;
    protected Paint mAccessibilityPaint;
    protected boolean mFocusedInAccessibility;
    /**
     * Bit mask of keyboard events to ignore. Masked bits are cleared before the switch; e.g. with
     * bit 8 set, event 8 becomes 0 and does not click.
     */
    protected int mDisabledKeyboardEvents;
    // Determines if a accessibility focus rectangle should be visible
    protected boolean mAllowAccessibilityRect = true;

    /**
     * Creates a new instance.
     * @param scene the scene to user
     */
    public AccessibleButton(Scene scene) {
        super(scene);
    }

    /**
     * Creates a new instance.
     * @param scene the scene to user
     * @param x the x position of the button
     * @param y the y position of the button
     */
    public AccessibleButton(Scene scene, float x, float y) {
        super(scene, x, y);
    }

    /**
     * Sets the description by giving a String. The description is announced by accessibility
     * tools like TalkBack.
     * @param description the text to announce
     * @see #setDescription(int)
     */
    public final void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Sets the description by giving a resource with a String. The description is announced by
     * accessibility tools like TalkBack.
     * @param description the resource id of a String to announce
     * @see #setDescription(String)
     */
    public final void setDescription(int description) {
        if (mScene != null && mScene.getContext() != null) {
            // With no scene or context the previous description is kept.
            this.mDescription = mScene.getContext().getResources().getText(description).toString();
        }
    }

    /**
     * Gets the description that is announced by accessibility tools like TalkBack. If this
     * button has no description <code>null</code> is returned.
     *
     * @return the text that will be announced
     */
    public final String getDescription() {
        return mDescription;
    }

    /**
     * If a keyboard event occurs this method handles the event and possibly does an action on the
     * view, like clicking it if a press event was handled.
     * @param manager the manager instance handling this event
     * @param event the keyboard focus event that occurred
     * @param pressElement the currently pressed element
     * @param navigationCode the focus direction, or 0 if there is none
     * @return always false
     */
    @Override
    public final boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int event,
            Component pressElement, int navigationCode) {
        int count = mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < count; i++) {
            @SuppressWarnings("unused") // suppress unused warning
            ButtonListener listener = mButtonListeners.get(i);
        }

        // Cases match whole values after masking, so a combined event such as 8 | 2 matches none
        // of them.
        switch (event & ~mDisabledKeyboardEvents) {
            case 8:
                makeClickSound();
                // Just call the original to not include any accessibility actions
                super.click(0, 0);
                break;
            case 2:
                // sendEvent does nothing while accessibility is disabled.
                getAccessibility().sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, mDescription);
                break;
            case 1:
                // Zero means there is no direction, so no focus sound is played.
                if (navigationCode != 0) {
                    Accessibility accessibility = getAccessibility();
                    final int sound = SoundEffectConstants
                            .getContantForFocusDirection(navigationCode);
                    AccessibilityRunnable runnable = AccessibilityRunnable.obtain(
                            4,
                            accessibility.mAccessibilityView, sound, null);
                    if (!accessibility.mAccessibilityView.post(runnable)) {
                        runnable.run();
                    }
                }
                break;
            default:
                // Do nothing for other events
                break;
        }
        return false;
    }

    @Override
    public final void click(float x, float y) {
        // The ACTION_CLICK performed on the delegate is what produces the click sound, through its
        // click listener.
        makeClickSound();
        super.click(x, y);
    }

    public void makeClickSound() {
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /**
     * Allows or disallows a focus rectangle from appearing when using TalkBack.
     * @param allow <code>true</code> to allow rectangle to be drawn,<br>
     *              <code>false</code> otherwise
     */
    public final void allowAccessibilityHighlightRect(boolean allow) {
        mAllowAccessibilityRect = allow;
    }

    @Override
    public void hoverEnter() {
        Accessibility accessibility = getAccessibility();

        // While accessibility is disabled only the default hover handling runs: no announcement,
        // highlight or focus bookkeeping.
        if (!accessibility.isEnabled()) {
            super.hoverEnter();
            return;
        }

        String description = mDescription;
        if (accessibility.isEnabled()) {
            // On API 26 and later the description is spoken through TextToSpeech; earlier it is
            // announced by a type 2 runnable.
            if (Accessibility.needsToSpeakThroughTextToSpeech()) {
                accessibility.speakThroughTextToSpeech(accessibility.mAccessibilityView.getContext(), description);
            } else {
                AccessibilityRunnable runnable = AccessibilityRunnable.obtain(
                        2, accessibility.mAccessibilityView, 0, description);
                if (!accessibility.mAccessibilityView.post(runnable)) {
                    runnable.run();
                }
            }
        }

        if (mAllowAccessibilityRect) {
            // initiate the RectF & Paint instance only if they are needed
            if (mAccessibilityPaint == null) {
                // Rect, paint and corner radius are created together the first time a highlight is
                // needed. A null paint is the only guard.
                mAccessibilityRect = new RectF();
                mAccessibilityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                Context context = mScene.getContext();
                Resources resources  = context.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                // 2 dp corner radius; e.g. at density 3.0 this is 6 px, and the 4 dp stroke below
                // is 12 px.
                mAccessibilityRectCornerRadius =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

                // To distinguish between SDK versions, use the same accessibility focus color that
                // is used by the talkback service.
                int focusColorId = resources.getIdentifier(
                        "accessibility_focus_highlight", "color", "android");
                // The accessibility_focus_highlight color resource is not available on low API
                // levels so define the color manually in that case.
                int focusColor = focusColorId != 0 ? resources.getColor(focusColorId)
                                                   : 0xbf39b500;
                mAccessibilityPaint.setColor(focusColor);
                mAccessibilityPaint.setStrokeWidth(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics));
                mAccessibilityPaint.setStyle(Paint.Style.STROKE);
                mAccessibilityPaint.setStrokeJoin(Paint.Join.ROUND);
            }

            // This scene property names the one button that draws the highlight. The previous
            // holder is cleared so only one rectangle shows at a time.
            Object currentlyFocused =
                    getScene().getProperty("AccessibleButton.CurrentlyFocusedInAccessibility");
            if (currentlyFocused instanceof AccessibleButton) {
                ((AccessibleButton) currentlyFocused).mFocusedInAccessibility = false;
            }

            mFocusedInAccessibility = true;
            getScene().setProperty("AccessibleButton.CurrentlyFocusedInAccessibility", this);

            if (Accessibility.needsToSpeakThroughTextToSpeech()) {
                // The delegate gets TalkBack focus and loses it again only when no button held the
                // highlight before.
                if (currentlyFocused == null) {
                    // There is no other component focused, so give the delegate view the
                    // TalkBack focus and then clear it again
                    accessibility.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                    accessibility.performAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
                }

                // Read with default 0, so a missing setting counts as disabled.
                boolean isHapticFeedbackEnabled = android.provider.Settings.System.getInt(
                        accessibility.mAccessibilityView.getContext().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
                if (isHapticFeedbackEnabled) {
                    AccessibilityRunnable runnable = AccessibilityRunnable.obtain(
                            5, accessibility.mAccessibilityView, 0, null);
                    if (!accessibility.mAccessibilityView.post(runnable)) {
                        runnable.run();
                    }
                }
            }

            // Redraws so both the old and the new highlight update.
            getScene().invalidate();
        }
        // The default hover handling always runs last, whether or not a highlight was set up.
        super.hoverEnter();
    }

    /**
     * Clears any previous accessibility focus of this button.
     */
    public final void clearAccessibilityFocus() {
        mFocusedInAccessibility = false;
        // Clears the shared property only if this button is stored there.
        if (getScene().getProperty("AccessibleButton.CurrentlyFocusedInAccessibility") == this) {
            getScene().setProperty("AccessibleButton.CurrentlyFocusedInAccessibility", null);
        }
        getScene().invalidate();
    }

    /**
     * Gets the currently set accessibility instance of the scene.
     * @return the accessibility instance
     */
    protected final Accessibility getAccessibility() {
        Accessibility a = mScene.getAccessibility();
        if (a == null) {
            // Fails early rather than returning null, so callers never need a null check.
            throw new IllegalStateException(
                    "Accessibility not set up. Use SceneView.setupAccessibility()");
        }
        return a;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect and paint exist here: mFocusedInAccessibility is only set after hoverEnter has
        // created them.
        if (mFocusedInAccessibility && getAccessibility().isEnabled()) {
            // Covers the button's own bounds in local coordinates, starting at 0,0.
            mAccessibilityRect.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(mAccessibilityRect, mAccessibilityRectCornerRadius,
                    mAccessibilityRectCornerRadius, mAccessibilityPaint);
        }
    }
}
