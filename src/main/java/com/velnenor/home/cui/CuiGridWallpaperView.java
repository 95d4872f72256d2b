package com.velnenor.home.cui;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;

/**
 * Grid view for wallpapers.
 */
public final class CuiGridWallpaperView extends CuiGridApplyView {
    public final CuiGridButton mSelectButton;
    public final CuiGridButton mCancelButton;

    private ComponentAnimation mSelectButtonAnimation;
    private ComponentAnimation mCancelButtonAnimation;

    /**
     * Constructor.
     * @param scene the component scene
     * @param keyboardFocusManager the focus manager
     * @param centerView if the grid should be centered
     * @param disableItemInitializedAnimation if the item animation should be disabled
     * @param disableArrows if the arrows should be disabled
     * @param disableOffset if the offset should be disabled
     * @param topBarRoot the top bar
     * @param editButton the done/edit-button
     * @param fadeEditButton if the edit-button should fade
     * @param selectButton the select button
     * @param cancelButton the cancel button
     * @param buttonsVisible if the buttons should be visible
     * @param previewType the preview type
     * @param previewAspectRatio the preview ratio
     * @param previewDuration the preview duration
     */
    public CuiGridWallpaperView(
            final Scene scene,
            final KeyboardFocusManager keyboardFocusManager,
            final boolean centerView,
            final boolean disableItemInitializedAnimation,
            final boolean disableArrows,
            final boolean disableOffset,
            final Component topBarRoot,
            final CuiGridButton editButton,
            final boolean fadeEditButton,
            final CuiGridButton selectButton,
            final CuiGridButton cancelButton,
            final boolean buttonsVisible,
            final int previewType,
            final float previewAspectRatio,
            final int previewDuration) {
        super(scene, keyboardFocusManager, centerView, disableItemInitializedAnimation,
                disableArrows, disableOffset, topBarRoot, editButton, fadeEditButton,
                previewType, previewAspectRatio, previewDuration);
        // Each button is laid out before being attached, and both start with the same visibility.
        mSelectButton = selectButton;
        mSelectButton.layoutButton();
        addChild(mSelectButton);
        mSelectButton.setVisible(buttonsVisible);
        mCancelButton = cancelButton;
        mCancelButton.layoutButton();
        addChild(mCancelButton);
        mCancelButton.setVisible(buttonsVisible);
    }

    @Override
    public void onDestroy() {
        // Pending fade tasks are taken off the scene before the base view is torn down.
        removeSelectButtonAnimationIfNeeded();
        removeCancelButtonAnimationIfNeeded();
        super.onDestroy();
    }

    @Override
    protected void layoutButtons(final float portraitAlign, final int portraitVAlign) {
        super.layoutButtons(portraitAlign, portraitVAlign);

        setButtonPadding(portraitAlign, portraitVAlign, mSelectButton);
        setButtonPadding(portraitAlign, portraitVAlign, mCancelButton);

        // Splits the free width into three equal gaps: left edge to cancel, cancel to select, and
        // select to right edge. With width 900 and two 200-wide buttons, offset is (900-400)/3/900
        // ≈ 0.185, so every gap is ≈ 166.7 pixels.
        if (mIsMenuHorizontal) {
            float offset =
                    (getWidth() - mSelectButton.getWidth() - mCancelButton.getWidth())
                            / 3.0f / getWidth();
            Layouter.place(mSelectButton, 1.0F, 1.0F, this, 1.0F - offset, 1.0F, 2);
            Layouter.place(mCancelButton, 0.0F, 1.0F, this, offset, 1.0F, 2);
        } else {
            // Stacked layout: cancel is centred at the bottom and select sits directly above it.
            Layouter.place(mCancelButton, 0.5F, 1.0F, this, 0.5F, 1.0F, 2);
            Layouter.place(mSelectButton, 0.5F, 1.0F, mCancelButton, 0.5F, 0.0F, 0);
        }
    }

    /**
     * Returns true only if a pending fade was actually removed from the scene.
     */
    private boolean removeSelectButtonAnimationIfNeeded() {
        boolean didRemoveTask = false;
        if (mSelectButtonAnimation != null) {
            didRemoveTask = getScene().removeTask(mSelectButtonAnimation);
            mSelectButtonAnimation = null;
        }
        return didRemoveTask;
    }

    /**
     * Request keyboard focus on the select button.
     */
    public void focusSelectButton() {
        mKeyboardFocusManager.focus(mSelectButton);
    }

    private boolean removeCancelButtonAnimationIfNeeded() {
        boolean didRemoveTask = false;
        if (mCancelButtonAnimation != null) {
            didRemoveTask = getScene().removeTask(mCancelButtonAnimation);
            mCancelButtonAnimation = null;
        }
        return didRemoveTask;
    }

    /**
     * Sets the visibility for the buttons.
     * @param okVisible if ok button should be visible
     * @param selectVisible if select button should be visible
     * @param cancelVisible if cancel button should be visible
     */
    public void setButtonsVisibility(
            final boolean okVisible, final boolean selectVisible,
            final boolean cancelVisible) {
        setApplyButtonVisibility(okVisible);

        // Any running fade is stopped first. A new fade starts if the requested state differs or a
        // fade was interrupted, so the button still reaches the requested state.
        boolean selectAnimtionRemoved = removeSelectButtonAnimationIfNeeded();
        if (selectVisible) {
            if (!mSelectButton.isSetToVisible() || selectAnimtionRemoved) {
                mSelectButtonAnimation = createButtonFadeInAnimation(mSelectButton);
                getScene().addTask(mSelectButtonAnimation);
            }
        } else {
            if (mSelectButton.isSetToVisible() || selectAnimtionRemoved) {
                mSelectButtonAnimation = createButtonFadeOutAnimation(mSelectButton);
                getScene().addTask(mSelectButtonAnimation);
            }
        }

        // Same handling as the select button, kept independent so each button fades separately.
        boolean cancelAnimationRemoved = removeCancelButtonAnimationIfNeeded();
        if (cancelVisible) {
            if (!mCancelButton.isSetToVisible() || cancelAnimationRemoved) {
                mCancelButtonAnimation = createButtonFadeInAnimation(mCancelButton);
                getScene().addTask(mCancelButtonAnimation);
            }
        } else {
            if (mCancelButton.isSetToVisible() || cancelAnimationRemoved) {
                mCancelButtonAnimation = createButtonFadeOutAnimation(mCancelButton);
                getScene().addTask(mCancelButtonAnimation);
            }
        }
    }
}
