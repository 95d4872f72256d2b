package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.home.HomeAccessibility;

/**
 * The extension of AccessibleButton class with some additional flags.
 */
public class HomeAccessibleButton extends AccessibleButton {

    /**
     * Whether the click sound is enabled.
     */
    public boolean mClickSoundEnabled = true;

    /**
     * Whether the content description of this AccessibleButton belongs to a widget.
     */
    public boolean mBelongsToWidget = false;

    /**
     * Remembers whether the current touch was cancelled, so onRelease can route to onCancel.
     */
    private boolean mTouchCancelled;

    public HomeAccessibleButton(final Scene scene) {
        super(scene);
    }

    @Override
    public boolean onTouch(final int action, final boolean onButton, final float x, final float y,
            final TouchEvent event) {

        // Action 13 marks a cancelled touch.
        mTouchCancelled = action == 13;
        // The flag is set before delegating, so any release reported during this call already sees
        // it.
        return super.onTouch(action, onButton, x, y, event);
    }

    @Override
    public void onRelease(final float x, final float y) {
        // The superclass runs first; a cancelled touch then calls onCancel instead of onRelease.
        super.onRelease(x, y);
        if (mTouchCancelled) {
            onCancel();
        } else {
            onRelease();
        }
    }

    @Override
    public void onPress(final float x, final float y) {
        super.onPress(x, y);
        onPress();
    }

    @Override
    public void makeClickSound() {
        if (mClickSoundEnabled) {
            super.makeClickSound();
        }
    }

    @Override
    public void hoverEnter() {
        // The widget flag is set before delegating so the announcement can tell widget content
        // apart. Other Accessibility types are left untouched.
        Accessibility accessibility = getAccessibility();
        if (accessibility instanceof HomeAccessibility) {
            ((HomeAccessibility) accessibility).mCurrentAnnouncementFromWidget = mBelongsToWidget;
        }
        super.hoverEnter();
    }

    /**
     * Called when the button is pressed.
     */
    public void onPress() {
    }

    /**
     * Called when the button is released.
     */
    public void onRelease() {
    }

    /**
     * Called when the button gets cancelled.
     */
    public void onCancel() {
    }

}
