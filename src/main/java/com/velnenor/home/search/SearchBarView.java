package com.velnenor.home.search;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.home.util.LayoutUtils;

/**
 * The search bar component of the desktop.
 */
public class SearchBarView extends NinePatchImage implements Scene.LifeCycleListener {

    /**
     * All three animation interpolators share this one accelerate curve.
     */
    private static final Interpolator DEFAULT_ANIM_INTERPOLATOR = new AccelerateInterpolator();
    private static final Interpolator SIZE_ANIM_INTERPOLATOR = DEFAULT_ANIM_INTERPOLATOR;
    private static final Interpolator CONFIG_BUTTON_ANIM_INTERPOLATOR = DEFAULT_ANIM_INTERPOLATOR;
    private static final Interpolator VOICE_BUTTON_ANIM_INTERPOLATOR = DEFAULT_ANIM_INTERPOLATOR;

    private boolean mHasVoiceSearchIcon = true;
    private boolean mHasColorFilters = false;
    private boolean mForceNotShownInConfigMode = false;
    private boolean mIsInConfigMode = false;

    /** The search button of the bar. */
    private final AccessibleButton mSearchButton;

    /** The bar listener */
    private SearchBarViewListener mSearchBarListener;

    /** The search component. */
    private Image mSearchIconImage;

    /** The voice search component */
    private final AccessibleImageButton mVoiceSearchButton;

    /** The config button component */
    private final SearchBarConfigButton mConfigButton;

    /** Layout type: 0 for the horizontal bar, 1 for the vertical bar. */
    private int mLayout;

    /** Margins. */
    private final Rect mMargin = new Rect();

    /** Correction applied to mMargin.right */
    private float mMarginRightCorrection = 0f;

    /** Bar breadth. */
    private int mBreadth;

    /** The dimension around icons to expand their touch area. */
    private float mIconPadding;

    /** True if bar is currently shown. */
    private boolean mShowing = true;

    /** True if bar is currently hidden temporarily. */
    private boolean mTemporarilyHidden = false;

    /** True when in tablet layout mode. */
    private final boolean mUseTabletLayout;

    /** Color filter for the search icon providing visual feedback for pressed state. */
    private ColorFilter mPressedButtonStateColorFilter;

    /** Animation for showing or hiding the bar. */
    private ComponentAnimation mAnimation;

    /** The running config button animation, if any. */
    private ConfigButtonAnimation mConfigButtonAnimation;

    /** Relative horizontal offset of the config button */
    private final float mConfigButtonHorizontalPosOffset;

    /** If search bar should be shown or hidden in vertical layout in configure mode */
    private final boolean mIsShownInVerticalLayoutInConfigMode;

    /**
     * Callback interface for notifying other component about user interactions with the search bar.
     */
    public interface SearchBarViewListener {
        /**
         * Called when the config mode exit has finished.
         *
         * @param success True if the exit has completed.
         * @param show True if search bar should be showing.
         */
        void onConfigModeExit(boolean success, boolean show);

        /**
         * Called when the voice search icon in the search bar has been clicked.
         */
        void onVoiceSearchClicked();

        /**
         * Called when the search bar has been long pressed.
         */
        void onSearchBarLongPressed();

        /**
         * Called when the search icon in the search bar has been clicked.
         */
        void onSearchClicked();
    }

    /**
     * Sole constructor.
     *
     * @param parentScene The Scene containing the SearchBarView.
     */
    public SearchBarView(Scene parentScene) {
        super(parentScene);
        final Resources res = parentScene.getContext().getResources();
        mUseTabletLayout = res.getBoolean(R.bool.is_large_screen);

        // Config button
        mConfigButton = createConfigButton(parentScene);
        addChild(mConfigButton);
        mConfigButton.setVisible(false);
        // This runs after the config button exists, because it calls into the button and reads its
        // visibility. It also runs before the search and voice buttons are created, because
        // createVoiceSearchButton reads the mIconPadding set here. The config button was just made
        // invisible, so the right margin correction always starts at 0 here.
        updateConfiguration();

        // Search button
        mSearchButton = createSearchButton(parentScene);
        addChild(mSearchButton);

        // Voice search button
        mVoiceSearchButton = createVoiceSearchButton(parentScene);
        addChild(mVoiceSearchButton);

        // Read dimens from resources
        // Config button offset
        final TypedValue value = new TypedValue();
        // The resource is read with references resolved, and its float value is a fraction of the
        // bar width.
        res.getValue(R.raw.desktop_search_bar_config_button_horizontal_pos_offset, value, true);
        mConfigButtonHorizontalPosOffset = value.getFloat();

        mIsShownInVerticalLayoutInConfigMode = res.getBoolean(
                R.bool.desktop_search_bar_show_in_vertical_layout_in_cui);
    }

    /**
     * Update values needed for landscape / portrait layout. This method needs to be called on
     * every updated configuration when SearchBarView can be visible.
     */
    public void updateConfiguration() {
        Resources res = mScene.getContext().getResources();
        // Margins
        mMargin.left = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_left);
        mMargin.right = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_right);
        mMargin.top = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_top);
        mMargin.bottom = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_bottom);

        // Bar breadth
        mBreadth = res.getDimensionPixelSize(R.dimen.desktop_search_bar_breadth);

        // Icon padding
        mIconPadding = res.getDimensionPixelSize(R.dimen.desktop_search_bar_icon_padding);

        int color = res.getColor(R.color.pressed_state_color);
        // LightingColorFilter multiplies each RGB channel by the pressed color and adds nothing,
        // so pressed icons never get brighter. The filter is rebuilt on each update so a changed
        // color resource is picked up.
        mPressedButtonStateColorFilter = new LightingColorFilter(color, 0);

        // The vertical layout is used for landscape layout on handsets only. Tablets keep the
        // horizontal layout.
        mLayout = (LayoutUtils.useLandscapeLayout(mScene) && !mUseTabletLayout)
                ? 1 : 0;
        // The vertical bar draws no frame.
        if (mLayout == 0) {
            setNinePatchBitmap(R.drawable.search_frame);
        } else {
            setNinePatchBitmap(R.drawable.empty);
        }

        mConfigButton.updateConfiguration();
        // The config button may be at most half the scene width, for example 540 on a scene 1080
        // wide.
        mConfigButton.setMaxWidth(mScene.getWidth() / 2f);

        // The correction is kept only while the config button is visible in the horizontal layout
        // on a landscape screen; otherwise it is 0.
        if (isConfigButtonSetToVisible()
                && needsMarginRightCorrectionWhenConfigButtonIsVisible()) {
            mMarginRightCorrection = res
                    .getDimension(R.dimen.desktop_search_bar_margin_right_correction);
        } else {
            mMarginRightCorrection = 0f;
        }
    }

    /**
     * Creates the voice search button.
     *
     * @param scene The Scene this SearchBarView belongs to.
     * @return The voice search button.
     */
    private AccessibleImageButton createVoiceSearchButton(Scene scene) {
        final AccessibleImageButton voiceSearchButton = new AccessibleImageButton(scene);
        // The touch padding uses the mIconPadding read by updateConfiguration in the constructor.
        voiceSearchButton.setTouchPadding(mIconPadding);
        voiceSearchButton.getButton().setLongPressEnabled(true);
        voiceSearchButton.getButton().setReleaseOnLongPress(true);
        voiceSearchButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float worldX, float worldY) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onVoiceSearchClicked();
                }
            }

            @Override
            public void onPress(Button button, float worldX, float worldY) {
                voiceSearchButton.getPressedImage().getPaint()
                        .setColorFilter(mPressedButtonStateColorFilter);
                mScene.invalidateComponent(mVoiceSearchButton.getPressedImage());
            }

            @Override
            public void onRelease(Button button, float worldX, float worldY) {
                voiceSearchButton.getPressedImage().getPaint().setColorFilter(null);
                mScene.invalidateComponent(mVoiceSearchButton.getPressedImage());
            }

            @Override
            public void onLongPress(Button button, float worldX, float worldY) {
                // A long press on either the voice or the search button reports a long press of
                // the whole bar.
                if (mSearchBarListener != null) {
                    mSearchBarListener.onSearchBarLongPressed();
                }
            }
        });
        return voiceSearchButton;
    }

    /**
     * Creates the search button that belongs to the search bar.
     *
     * @param scene The parent Scene.
     * @return The search button.
     */
    private AccessibleButton createSearchButton(Scene scene) {
        AccessibleButton searchButton = new AccessibleButton(scene);
        searchButton.setLongPressEnabled(true);
        searchButton.setReleaseOnLongPress(true);
        searchButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float worldX, float worldY) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onSearchClicked();
                }
            }

            @Override
            public void onPress(Button button, float worldX, float worldY) {
                // Press feedback tints only the icon, not the whole search button; release removes
                // it again.
                mSearchIconImage.getPaint().setColorFilter(mPressedButtonStateColorFilter);
                mScene.invalidateComponent(mSearchIconImage);
            }

            @Override
            public void onRelease(Button button, float worldX, float worldY) {
                mSearchIconImage.getPaint().setColorFilter(null);
                mScene.invalidateComponent(mSearchIconImage);
            }

            @Override
            public void onLongPress(Button button, float worldX, float worldY) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onSearchBarLongPressed();
                }
            }
        });

        mSearchIconImage = new Image(scene);
        searchButton.addChild(mSearchIconImage);

        return searchButton;
    }

    /**
     * Creates the config button that belongs to the search bar.
     *
     * @param scene The parent Scene.
     * @return The config button
     */
    private SearchBarConfigButton createConfigButton(Scene scene) {
        final SearchBarConfigButton configButton = new SearchBarConfigButton(scene);
        configButton.setListener(new SearchBarConfigButton.SearchBarConfigButtonListener() {
            @Override
            public void onConfigButtonClick() {
                // The label and the translucency filter always toggle together, and exitConfigMode
                // reads the label to decide whether the bar will show.
                toggleLabelOnConfigButton();
                toggleColorFilters();
            }
        });
        return configButton;
    }

    /**
     * Sets the listener that will be notified about user interactions.
     */
    public void setListener(SearchBarViewListener listener) {
        mSearchBarListener = listener;
    }

    /**
     * Sets the image to use for the search icon.
     *
     * @param searchIcon The image.
     */
    public void setSearchIcon(Bitmap searchIcon) {
        mSearchIconImage.setBitmap(searchIcon);
    }

    /**
     * Sets the voice search icon.
     *
     * @param voiceSearchIcon The voice search icon.
     */
    public void setVoiceSearchIcon(Bitmap voiceSearchIcon) {
        // A null icon hides the voice button and keeps the layouts and animations from placing or
        // fading it. While the config button is visible, the voice button stays hidden even with
        // an icon, until hideConfigButtonAndShowVoiceButton shows it.
        boolean show = (voiceSearchIcon != null && !isConfigButtonSetToVisible());
        mVoiceSearchButton.setVisible(show);
        mHasVoiceSearchIcon = (voiceSearchIcon != null);
        mVoiceSearchButton.setBitmap(voiceSearchIcon);
    }

    /**
     * Shortcut method to perform layout.
     *
     * Calculates the available width and height from the scene and calls
     * layout(float, float) with them.
     */
    public void layout() {
        RectF margin = mScene.getInnerMargin();
        float needed = mScene.getWidth() - margin.left - margin.right;
        float height = mScene.getHeight() - margin.top - margin.bottom;
        layout(needed, height);
    }

    /**
     * Lays out contents and updates the size of the bar.
     *
     * @param needed Available width.
     * @param height Available height.
     */
    public void layout(float needed, float height) {
        if (mLayout == 0) {
            doHorizontalLayout(needed);
        } else {
            doVerticalLayout(height);
        }
    }

    /**
     * Lays out contents and updates the width for the bar.
     *
     * @param availableWidth Available width.
     */
    private void doHorizontalLayout(float availableWidth) {
        // The correction applies only when the scene is wider than it is tall, the same test as
        // needsMarginRightCorrectionWhenConfigButtonIsVisible.
        final boolean isScreenWiderThanKeyboard = (mScene.getWidth() > mScene.getHeight());
        final float marginRightCorrection = isScreenWiderThanKeyboard
                ? mMarginRightCorrection
                : 0f;

        final float totalMarginWidth = mMargin.left + mMargin.right + marginRightCorrection;
        // For example, an available width of 1000 with margins of 16 and 16 and a correction of 48
        // gives a bar 920 wide.
        final float desiredWidth = availableWidth - totalMarginWidth;
        setSize(desiredWidth, mBreadth);
        // The correction also goes into the right padding, so the inner buttons move in with the
        // bar's right edge.
        setPadding(mMargin.left, mMargin.top, mMargin.right + marginRightCorrection, 0f);

        // Place the icons
        if (mHasVoiceSearchIcon) {
            Layouter.place(mVoiceSearchButton, 1f, 0.5f, this, 1f, 0.5f,
                    2);
        }
        // The config button is laid out and placed even while invisible, so its X and width are
        // current when the config button animations read them.
        mConfigButton.layout();
        // The offset is a fraction of the bar. An offset of 0.1 moves the config button's target
        // from fraction 1.0 of the bar to 0.9.
        Layouter.place(mConfigButton, 1f, 0.5f, this, 1f - mConfigButtonHorizontalPosOffset, 0.5f,
                    2);

        // Resize internal parts
        final float width = isConfigButtonSetToVisible()
                ? mConfigButton.getWidth()
                : mVoiceSearchButton.getWidth();
        // The search button fills the bar minus the right-hand button in use: the config button's
        // width while it is visible, otherwise the voice button's width, even when no voice icon
        // is set. Its height comes from the setSize above, so that call must come first.
        mSearchButton.setSize(desiredWidth - width, getHeight());
        mSearchButton.setInnerMargin(mIconPadding);

        Layouter.place(mSearchIconImage, 0f, 0.5f, mSearchButton, 0f, 0.5f,
                2);
        Layouter.place(mSearchButton, 0f, 0.5f, this, 0f, 0.5f,
                2);
    }

    /**
     * Lays out contents and updates the height for the bar.
     *
     * @param availableHeight Available height.
     */
    private void doVerticalLayout(float availableHeight) {
        // The vertical bar is mBreadth wide, and its search button is the icon height plus padding
        // on both sides tall. For example, a 48 icon with padding 12 gives 48 + 2 * 12 = 72.
        final float height = availableHeight - mMargin.top - mMargin.bottom;
        setSize(mBreadth, height);
        setPadding(0f);

        // Resize internal parts
        mSearchButton.setSize(mBreadth, mSearchIconImage.getHeight() + 2 * mIconPadding);

        // Place the icons
        Layouter.place(mSearchIconImage, 0.5f, 0.5f, mSearchButton, 0.5f, 0.5f);
        Layouter.place(mSearchButton, 0f, 0f, this, 0f, 0f);
        if (mHasVoiceSearchIcon) {
            // The voice button hangs below the search button, and the config button sits beside
            // it.
            Layouter.place(mVoiceSearchButton, 0.5f, 0f, mSearchButton, 0.5f, 1f);
        }
        mConfigButton.layout();
        Layouter.place(mConfigButton, 0f, 0.5f, mSearchButton, 1f, 0.5f);
    }

    /**
     * Get the maximum available width for icons.
     *
     * @return Maximum width for icons.
     */
    public int getMaxIconWidth() {
        if (mLayout == 0) {
            // In the horizontal layout, icons may take half the scene width, for example 540 on a
            // scene 1080 wide.
            return (int) (mScene.getWidth() / 2.0f);
        } else {
            return mBreadth;
        }
    }

    /**
     * Get the maximum available height for icons.
     *
     * @return Max height for icons.
     */
    public int getMaxIconHeight() {
        if (mLayout == 1) {
            // In the vertical layout, icons may take a third of the scene height, for example 640
            // on a scene 1920 tall.
            return (int) (mScene.getHeight() / 3.0f);
        } else {
            return mBreadth;
        }
    }

    /**
     * Retrieve the component representing the search icon.
     *
     * @return The component representing the search icon.
     */
    public Component getSearchIconComponent() {
        return mSearchIconImage;
    }

    /**
     * Retrieve the component representing the voice search icon.
     *
     * @return The component representing the voice search icon.
     */
    public Component getVoiceSearchIconComponent() {
        return mVoiceSearchButton;
    }

    /**
     * Shows the search bar.
     *
     * @param animate Whether to animate over a short time.
     */
    public void show(boolean animate) {
        // Removing the earlier animation is needed because a running hide would otherwise make the
        // bar invisible when it ends, after this show.
        if (!mShowing && isAllowedToBeShown()) {
            if (mAnimation != null) {
                mScene.removeTask(mAnimation);
            }
            if (animate) {
                mAnimation = new ComponentAnimation(this, 150);
                mAnimation.setDescendantAlpha(0.0f, 1.0f);
                mAnimation.setAlpha(0.0f, 1.0f);
                mAnimation.setVisibleOnStart(true);
                mScene.addTask(mAnimation);
            } else {
                setVisible(true);
                setAlpha(1.0f);
                setDescendantAlpha(1.0f);
            }
            // mShowing holds the target state immediately, not at the end of the fade. A second
            // show during the fade is therefore a no-op, and a hide during it replaces the fade.
            mShowing = true;
        }
    }

    /**
     * Hides the search bar.
     *
     * @param animate Whether to animate over a short time.
     */
    public void hide(boolean animate) {
        if (mShowing) {
            if (mAnimation != null) {
                mScene.removeTask(mAnimation);
            }
            if (animate) {
                mAnimation = new ComponentAnimation(this, 150);
                mAnimation.setDescendantAlpha(1.0f, 0.0f);
                mAnimation.setAlpha(1.0f, 0.0f);
                mAnimation.setInvisibleOnEnd(true);
                mScene.addTask(mAnimation);
            } else {
                // Alpha is reset to 1 while the bar is invisible, so a fade removed halfway cannot
                // leave it partly transparent when it becomes visible again.
                setAlpha(1.0f);
                setDescendantAlpha(1.0f);
                setVisible(false);
            }
            mShowing = false;
        }
    }

    /**
     * Reveals the bar if it was temporarily hidden previously.
     *
     * @param animate Whether to animate over a short time.
     */
    public void revealTemporarilyHidden(boolean animate) {
        if (mTemporarilyHidden) {
            // The flag is cleared even if show then refuses because the bar is not allowed in
            // config mode.
            mTemporarilyHidden = false;
            show(animate);
        }
    }

    /**
     * Hides the bar temporarily.
     *
     * @param animate Whether to animate over a short time.
     */
    public void hideTemporarily(boolean animate) {
        // A bar hidden by a plain hide is not marked, so revealTemporarilyHidden will not bring it
        // back. Repeated calls keep the flag set.
        if (mShowing || mTemporarilyHidden) {
            mTemporarilyHidden = true;
            hide(animate);
        }
    }

    /**
     * @return True if search bar is now showing.
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * @return True if search bar has been hidden temporarily.
     */
    public boolean isTemporarilyHidden() {
        return mTemporarilyHidden;
    }

    /**
     * @return true if the search bar is allowed to be shown, based on if we are currently in config
     *         mode and the configuration for this layout.
     */
    public boolean isAllowedToBeShown() {
        return !mIsInConfigMode || isAllowedToBeShownInConfigMode();
    }

    public boolean isAllowedToBeShownInConfigMode() {
        // forceNotShown blocks the bar in both layouts. In the vertical layout (mLayout 1), the
        // bar additionally needs the resource flag.
        return !mForceNotShownInConfigMode
                && ((mLayout != 1)
                        || mIsShownInVerticalLayoutInConfigMode);
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
        // Intentionally left blank.
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int width,
            int height) {
        // This re-applies the config mode visibility rule; mLayout itself is recomputed only by
        // updateConfiguration.
        updateSearchBarVisibilityIfNeeded();
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
        // Intentionally left blank.
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration newConfig) {
        // Intentionally left blank.
    }

    /**
     * Prevents the search bar from being shown while in configure mode if forceNotShown is true.
     */
    public void forceNotShownInConfigMode(boolean forceNotShown) {
        mForceNotShownInConfigMode = forceNotShown;
        updateSearchBarVisibilityIfNeeded();
    }

    /**
     * Shows or hides the search bar while in config mode, depending on whether it is allowed to
     * be shown there.
     */
    private void updateSearchBarVisibilityIfNeeded() {
        // Outside config mode this does nothing; visibility is then driven only by show, hide and
        // the temporary hiding calls.
        if (mIsInConfigMode) {
            if (isAllowedToBeShownInConfigMode()) {
                show(false);
            } else {
                hide(false);
            }
        }
    }

    /**
     * Prepares view for config mode. Any running config button animation is cancelled first.
     *
     * @param previouslyShow True if the search bar was enabled before entering config mode.
     * @param forceNotShown True if the search bar should not be shown in config mode.
     * @see #cancelConfigButtonAnimationIfNeeded()
     */
    public void enterConfigMode(boolean previouslyShow, boolean forceNotShown) {
        // This is set before any show or hide call below so that isAllowedToBeShown applies the
        // config mode rules.
        mIsInConfigMode = true;
        mForceNotShownInConfigMode = forceNotShown;
        cancelConfigButtonAnimationIfNeeded();
        enableSearchButton(false);
        float marginRightCorr = 0;
        if (needsMarginRightCorrectionWhenConfigButtonIsVisible()) {
            Resources res = mScene.getContext().getResources();
            marginRightCorr = res
                    .getDimension(R.dimen.desktop_search_bar_margin_right_correction);
        }
        // The correction is stored without relayout. Each branch below either lays out itself, or
        // the size animation starts from 0 and lays out on every frame.
        setMarginRightCorrection(marginRightCorr, false);
        final boolean isSearchBarAllowedToBeShown = isAllowedToBeShownInConfigMode();
        if (previouslyShow) {
            // The bar was enabled, so it stays opaque and the config button offers the hide label.
            removeColorFilters();
            // enable hide label when config button is visible
            enableHideLabelOnConfigButton();
            if (isSearchBarAllowedToBeShown) {
                if (isTemporarilyHidden()) {
                    revealTemporarilyHidden(true);
                }
                showConfigButtonAndHideVoiceButtonWithAnimation();
            } else {
                // The bar is not allowed in config mode. The buttons are swapped and laid out
                // before hiding, so the bar is already in its config state if
                // updateSearchBarVisibilityIfNeeded shows it later.
                showConfigButtonAndHideVoiceButton();
                layout();
                hide(false);
            }
        } else {
            // A bar that was disabled is shown translucent with the show label. Each config button
            // click then toggles the filter and the label together.
            addColorFilters();
            enableShowLabelOnConfigButton();
            showConfigButtonAndHideVoiceButton();
            layout();
            if (isSearchBarAllowedToBeShown) {
                show(true);
            }
        }
        // The config button is enabled last, after the bar has reached its config state.
        enableConfigButton(true);
    }

    /**
     * Leaves config mode. The search bar will be enabled if no event is pending and the show
     * label is not visible on the config button. The listener is notified when the enabled
     * state changes.
     *
     * @param previouslyShow True if the search bar was enabled before entering config mode.
     * @param event The pending event, or null if there is none.
     */
    public void exitConfigMode(boolean previouslyShow,
            SearchBarPresenter.SearchBarPendingEvent event) {
        // This is cleared first so the show calls below use the normal rule of isAllowedToBeShown,
        // not the config mode one.
        mIsInConfigMode = false;
        // Any running config button animation is cancelled before a new one starts, so its end
        // state is applied and its listeners cannot fire later.
        cancelConfigButtonAnimationIfNeeded();
        enableConfigButton(false);
        enableSearchButton(true);
        // check if search bar will show after we exit config mode
        boolean willShow = false;
        // willShow is true only when no event is pending and the config button is not showing its
        // show label. The label and the translucency filter are set together in enterConfigMode
        // and toggled together on each config button click, so the show label marks the
        // translucent, disabled look.
        if (event != null) {
            willShow = false;
        } else if (!isShowLabelVisibleOnConfigButton()) {
            willShow = true;
        } else {
            willShow = false;
        }

        // The listener is notified only when the enabled state changes. When the state is
        // unchanged, the bar is restored or faded out below and no callback is made.
        if (willShow != previouslyShow) {
            if (willShow) {
                removeColorFilters();
                Animation.Listener animListener = new Animation.Listener() {

                    @Override
                    public void onStart(Animation animation) {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        // This callback is sent only after the hide animation finishes. If
                        // cancelConfigButtonAnimationIfNeeded cancels that animation, its
                        // listeners are cleared and the callback is not made.
                        if (mSearchBarListener != null) {
                            mSearchBarListener.onConfigModeExit(true, true);
                        }
                    }
                };
                hideConfigButtonAndShowVoiceButtonWithAnimation(animListener);
            } else {
                // notify listener about mode exit
                if (mSearchBarListener != null) {
                    // Nothing is hidden or laid out on this path; the listener is told at once
                    // that the bar should not show.
                    mSearchBarListener.onConfigModeExit(true, false);
                }
            }
        } else {
            if (!previouslyShow) {
                // The bar stays disabled. It fades out and its correction is cleared without
                // relayout, since it will not be visible.
                hide(true);
                setMarginRightCorrection(0f, false);
            } else {
                removeColorFilters();
                // The bar stays enabled. If it is showing, the buttons swap with animation.
                // Otherwise they swap at once and the bar fades in; show passes now because
                // mIsInConfigMode was cleared at the top.
                if (isShowing()) {
                    hideConfigButtonAndShowVoiceButtonWithAnimation(null);
                } else {
                    hideConfigButtonAndShowVoiceButton();
                    layout();
                    show(true);
                }
            }
        }
    }

    /**
     * Returns if the bar is in config mode
     */
    public boolean isInConfigMode() {
        return mIsInConfigMode;
    }

    /**
     * Enables or disables touch and key events for the search button inside the search bar.
     */
    public void enableSearchButton(boolean enable) {
        mSearchButton.setTouchEnabled(enable);
        mSearchButton.setKeyboardEventEnabled(8, enable);
    }

    /**
     * Applies the transparency filter on the search bar.
     */
    public void addColorFilters() {
        // The mHasColorFilters guard makes add and remove idempotent, so toggleColorFilters always
        // flips the state.
        if (!mHasColorFilters) {
            // Apply transparency on bar
            final int colorFilter = 0x90FFFFFF;
            // MULTIPLY with 0x90FFFFFF leaves the colors unchanged, since white multiplies by 1,
            // and scales alpha by 0x90/0xFF, that is 144/255 or about 56 %. The same filter
            // instance goes on the bar, the search button and the icon.
            final ColorFilter filter = new PorterDuffColorFilter(
                        colorFilter, PorterDuff.Mode.MULTIPLY);

            getPaint().setColorFilter(filter);
            mSearchButton.getPaint().setColorFilter(filter);
            mSearchIconImage.getPaint().setColorFilter(filter);

            getScene().invalidateComponent(this);
            mHasColorFilters = true;
        }
    }

    /**
     * Removes the transparency filter on the search bar.
     */
    public void removeColorFilters() {
        if (mHasColorFilters) {
            getPaint().setColorFilter(null);
            mSearchButton.getPaint().setColorFilter(null);
            mSearchIconImage.getPaint().setColorFilter(null);

            getScene().invalidateComponent(this);
            mHasColorFilters = false;
        }
    }

    /**
     * Toggles the transparency filter on the search bar.
     */
    public void toggleColorFilters() {
        if (mHasColorFilters) {
            removeColorFilters();
        } else {
            addColorFilters();
        }
    }

    /**
     * Show the config button and hides the voice search.
     */
    public void showConfigButtonAndHideVoiceButton() {
        // Descendant alpha is reset to 1 because the animations fade it; without the reset, a
        // button shown later could stay transparent.
        mConfigButton.setDescendantAlpha(1f);
        mConfigButton.setVisible(true);

        if (mHasVoiceSearchIcon) {
            mVoiceSearchButton.setVisible(false);
            mVoiceSearchButton.setDescendantAlpha(1f);
        }
    }

    /**
     * Show the voice search and hides the config button.
     */
    public void hideConfigButtonAndShowVoiceButton() {
        mConfigButton.setDescendantAlpha(1f);
        mConfigButton.setVisible(false);
        if (mHasVoiceSearchIcon) {
            mVoiceSearchButton.setVisible(true);
            mVoiceSearchButton.setDescendantAlpha(1f);
        }
    }

    /**
     * Hides the config button and shows the voice button, if we are not in config mode and the
     * config button has been set visible.
     */
    public void hideConfigButtonAndShowVoiceButtonIfNotInConfigMode() {
        if (!isInConfigMode() && isConfigButtonSetToVisible()) {
            hideConfigButtonAndShowVoiceButton();
            removeColorFilters();
        }
    }

    /**
     * @return true if the configure button is set visible.
     */
    private boolean isConfigButtonSetToVisible() {
        return mConfigButton.isSetToVisible();
    }

    /**
     * Creates the show config button animation and starts it. When the animation has finished the
     * voice search button is hidden and the configure button is visible.
     *
     * @see #hideConfigButtonAndShowVoiceButtonWithAnimation(Animation.Listener)
     */
    public void showConfigButtonAndHideVoiceButtonWithAnimation() {
        // An earlier config button animation is removed without its end state being applied; this
        // animation's finish sets the final state.
        if (mConfigButtonAnimation != null) {
            mScene.removeTask(mConfigButtonAnimation);
        }
        mConfigButtonAnimation = createShowConfigButtonAnimation();
        mConfigButtonAnimation.addListener(new Animation.Listener() {

            @Override
            public void onStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onFinish(Animation animation) {
                // The slide animations move the buttons with setX, and layout puts them back at
                // their resting places.
                showConfigButtonAndHideVoiceButton();
                layout();
                // The field is cleared so cancelConfigButtonAnimationIfNeeded does nothing once
                // the animation has finished.
                mConfigButtonAnimation = null;
            }
        });
        mScene.addTask(mConfigButtonAnimation);
    }

    /**
     * Creates the animation that shows the voice search and hides the configure button and starts
     * it. When the animation has finished the voice search button is visible and the configure
     * button is invisible, and the given listener is notified.
     *
     * @param listener The listener to notify when the animation has finished, or null.
     * @see #showConfigButtonAndHideVoiceButtonWithAnimation()
     */
    public void hideConfigButtonAndShowVoiceButtonWithAnimation(final Animation.Listener listener) {
        if (mConfigButtonAnimation != null) {
            mScene.removeTask(mConfigButtonAnimation);
        }
        // The animation is kept in a local so the caller's listener receives this animation even
        // after the field has been cleared or replaced.
        final ConfigButtonAnimation configButtonAnimation =
                createHideConfigButtonAnimation();
        mConfigButtonAnimation = configButtonAnimation;
        mConfigButtonAnimation.addListener(new Animation.Listener() {
            @Override
            public void onStart(Animation animation) {
                // Do nothing.
            }

            @Override
            public void onFinish(Animation animation) {
                hideConfigButtonAndShowVoiceButton();
                // The correction returns to 0 with a relayout before the caller's listener is
                // told.
                setMarginRightCorrection(0f, true);
                if (listener != null) {
                    listener.onFinish(configButtonAnimation);
                }
                mConfigButtonAnimation = null;
            }
        });
        mScene.addTask(mConfigButtonAnimation);
    }

    /**
     * Cancels a running config button animation, if any, and applies its end state directly:
     * based on the type of the animation, the config and voice search buttons are shown or
     * hidden, and the bar is laid out again.
     */
    public void cancelConfigButtonAnimationIfNeeded() {
        if (mConfigButtonAnimation != null) {
            // Type 0 is the show animation built by createShowConfigButtonAnimation, and type 1 is
            // the hide animation.
            boolean show = (mConfigButtonAnimation.getType() == 0);
            mScene.removeTask(mConfigButtonAnimation);
            // Clearing the listeners means no finish callback runs for a cancelled animation. That
            // includes the onConfigModeExit notification that exitConfigMode may have wrapped into
            // it. The end state is applied directly below instead.
            mConfigButtonAnimation.clearListeners();

            if (show) {
                showConfigButtonAndHideVoiceButton();
            } else {
                hideConfigButtonAndShowVoiceButton();
            }

            float marginRightCorrection = 0;
            if (show) {
                boolean isLandscapeScreen = mScene.getWidth() > mScene.getHeight();
                // This is the same condition createShowConfigButtonAnimation uses for its size
                // animation. A cancelled show therefore ends at the correction the size animation
                // would have reached, and a cancelled hide always ends at 0.
                if (mLayout == 0 && isLandscapeScreen) {
                    Resources res = mScene.getContext().getResources();
                    marginRightCorrection = res
                            .getDimension(R.dimen.desktop_search_bar_margin_right_correction);
                }
            }
            setMarginRightCorrection(marginRightCorrection, false);
            layout();

            mConfigButtonAnimation = null;
        }
    }

    /**
     * Enables or disables the config button.
     */
    public void enableConfigButton(boolean enable) {
        mConfigButton.enable(enable);
    }

    /**
     * Enables the show label on the config button.
     */
    public void enableShowLabelOnConfigButton() {
        mConfigButton.enableShowLabel();
    }

    /**
     * Enables the hide label on the config button.
     */
    public void enableHideLabelOnConfigButton() {
        mConfigButton.enableHideLabel();
    }

    /**
     * Toggles the label on the config button between the show and hide label.
     */
    public void toggleLabelOnConfigButton() {
        mConfigButton.toggleLabel();
    }

    /**
     * @return true if the label on the config button is set to show
     */
    public boolean isShowLabelVisibleOnConfigButton() {
        return mConfigButton.isShowLabelVisible();
    }

    /**
     * Sets the margin right correction value that is added to mMargin.right when laying out the
     * search bar.
     *
     * @param marginRightCorrection correction value.
     * @param relayout If layout need to be relayout after new margin correction value is applied.
     */
    public void setMarginRightCorrection(float marginRightCorrection, boolean relayout) {
        // Pass false when the caller lays out later itself.
        mMarginRightCorrection = marginRightCorrection;
        if (relayout) {
            layout();
        }
    }

    /**
     * Determines if a right margin correction is needed while the config button is visible.
     *
     * @return true if the screen is in landscape and the horizontal layout is used
     */
    public boolean needsMarginRightCorrectionWhenConfigButtonIsVisible() {
        // A square screen counts as not landscape, as with every width-versus-height test in this
        // class.
        final boolean screenIsLandscape = mScene.getWidth() > mScene.getHeight();
        return screenIsLandscape && mLayout == 0;
    }

    /**
     * Animation set that shows or hides the config button. Its type is 0 when showing and 1 when
     * hiding the config button.
     */
    private static class ConfigButtonAnimation extends AnimationSet {

        /**
         * The type is 0 when showing and 1 when hiding; cancelConfigButtonAnimationIfNeeded relies
         * on this value.
         */
        private final int mType;

        /**
         * Sole constructor.
         *
         * @param type The type of this configure button animation.
         */
        public ConfigButtonAnimation(int type) {
            mType = type;
        }

        /**
         * @return The type of this configure button animation.
         */
        public int getType() {
            return mType;
        }
    }

    /**
     * Animates the right margin correction, and thereby the size, of the search bar.
     */
    private class SearchBarSizeAnimation extends Animation {
        private final float mStartMarginRightCorrection;
        private final float mEndMarginRightCorrection;

        /**
         * Sole constructor.
         *
         * @param startMarginRightCorr The start margin correction value.
         * @param endMarginRightCorr The end margin correction value.
         */
        public SearchBarSizeAnimation(float startMarginRightCorr, float endMarginRightCorr) {
            mStartMarginRightCorrection = startMarginRightCorr;
            mEndMarginRightCorrection = endMarginRightCorr;
        }

        @Override
        public void onUpdate(float animProgress, float delta) {
            // Each frame stores the interpolated correction and re-lays out the bar, so the bar
            // width follows the animation.
            float marginRightCorr = interpolate(mStartMarginRightCorrection,
                    mEndMarginRightCorrection, animProgress);
            setMarginRightCorrection(marginRightCorr, true);
            getScene().invalidateComponent(SearchBarView.this);
        }
    }

    /**
     * Creates and returns the animation that shows the config button and hides the voice
     * button and, if needed, a size animation that will adjust the size of the search bar.
     *
     * @return The created show config button animation
     */
    private ConfigButtonAnimation createShowConfigButtonAnimation() {
        final ConfigButtonAnimation animSet =
                new ConfigButtonAnimation(0);
        final boolean isLandscapeScreen = mScene.getWidth() > mScene.getHeight();
        // The size is animated only in the horizontal layout on a screen wider than it is tall.
        final boolean shouldAnimateSize =
                mLayout == 0 && isLandscapeScreen;

        if (shouldAnimateSize) {
            final Resources res = mScene.getContext().getResources();
            final float endRightMarginCorr = res
                    .getDimension(R.dimen.desktop_search_bar_margin_right_correction);
            final SearchBarSizeAnimation searchBarSizeAnim =
                    new SearchBarSizeAnimation(0, endRightMarginCorr);
            // The size animation and the fades last 200 each, so they finish together.
            searchBarSizeAnim.setDuration(200);
            searchBarSizeAnim.setInterpolator(SIZE_ANIM_INTERPOLATOR);
            animSet.addAnimation(searchBarSizeAnim);
        }

        final ComponentAnimation configButtonAnim = new ComponentAnimation(mConfigButton, 200);
        configButtonAnim.setDescendantAlpha(0.0f, 1.0f);
        configButtonAnim.setVisibleOnStart(true);

        // The slide is used only in the horizontal layout when the size is not animated, so the
        // vertical layout gets fades only.
        final boolean shouldAnimatePosition =
                mLayout == 0 && !shouldAnimateSize;
        float startPosX;
        float endPosX;
        // For example, with a scene width of 1080, a button width of 200, a scene world X of 0 and
        // a bar world X of 30, the slide starts at 540 + 100 - 30 = 610.
        if (shouldAnimatePosition) {
            // Slide the config button in horizontally
            startPosX = ((mScene.getWidth() / 2f) + (mConfigButton.getWidth() / 2f))
                    + mScene.getWorldX() - getWorldX();
            endPosX = mConfigButton.getX();
            configButtonAnim.setX(startPosX, endPosX);
        }

        configButtonAnim.setInterpolator(CONFIG_BUTTON_ANIM_INTERPOLATOR);
        animSet.addAnimation(configButtonAnim);
        if (mHasVoiceSearchIcon) {
            final ComponentAnimation voiceButtonAnim =
                    new ComponentAnimation(mVoiceSearchButton, 200);
            voiceButtonAnim.setDescendantAlpha(1.0f, 0.0f);
            voiceButtonAnim.setInvisibleOnEnd(true);
            if (shouldAnimatePosition) {
                startPosX = mVoiceSearchButton.getX();
                // For example, with a config button X of 900 and width of 200, and a voice button
                // width of 80, the voice button ends at 900 - 100 - 40 = 760.
                endPosX = (mConfigButton.getX() - (mConfigButton.getWidth() / 2f))
                        - (mVoiceSearchButton.getWidth() / 2f);
                voiceButtonAnim.setX(startPosX, endPosX);
            }
            voiceButtonAnim.setInterpolator(VOICE_BUTTON_ANIM_INTERPOLATOR);
            animSet.addAnimation(voiceButtonAnim);
        }
        return animSet;
    }

    /**
     * Creates and returns the animation that hides the config button and shows the voice
     * button and, if needed, a size animation that will adjust the size of the search bar and
     * the position of the voice search button.
     *
     * @return The created hide config button animation
     */
    private ConfigButtonAnimation createHideConfigButtonAnimation() {
        final ConfigButtonAnimation animSet =
                new ConfigButtonAnimation(1);
        final boolean isLandscapeScreen = mScene.getWidth() > mScene.getHeight();
        final boolean shouldAnimateSize =
                mLayout == 0 && isLandscapeScreen;

        if (shouldAnimateSize) {
            // The shrink starts from the current correction, so it begins from wherever an earlier
            // show left it, even mid-way.
            final SearchBarSizeAnimation searchBarSizeAnim =
                    new SearchBarSizeAnimation(mMarginRightCorrection, 0f);
            searchBarSizeAnim.setDuration(200);
            searchBarSizeAnim.setInterpolator(SIZE_ANIM_INTERPOLATOR);
            // set the new correct layouting for voice search when the animation is finished
            searchBarSizeAnim.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onFinish(Animation animation) {
                    // Update the layout for voice search if needed
                    if (mHasVoiceSearchIcon) {
                        Layouter.place(mVoiceSearchButton, 1f, 0.5f, SearchBarView.this, 1f, 0.5f,
                                2);
                    }
                }
            });
            animSet.addAnimation(searchBarSizeAnim);
        }

        final ComponentAnimation configButtonAnim = new ComponentAnimation(mConfigButton, 200);
        configButtonAnim.setDescendantAlpha(1.0f, 0.0f);
        configButtonAnim.setInvisibleOnEnd(true);

        final boolean shouldAnimatePosition =
                mLayout == 0 && !shouldAnimateSize;
        float startPosX;
        float endPosX;
        if (shouldAnimatePosition) {
            // Slide the config button out horizontally
            startPosX = mConfigButton.getX();
            // This mirrors the slide-in start in createShowConfigButtonAnimation.
            endPosX = ((mScene.getWidth() / 2f) + (mConfigButton.getWidth() / 2f))
                    + mScene.getWorldX() - getWorldX();
            configButtonAnim.setX(startPosX, endPosX);
        }

        configButtonAnim.setInterpolator(CONFIG_BUTTON_ANIM_INTERPOLATOR);
        animSet.addAnimation(configButtonAnim);

        if (mHasVoiceSearchIcon) {
            final ComponentAnimation homeButtonAnim =
                    new ComponentAnimation(mVoiceSearchButton, 200);
            // The voice button fades in from half opacity, not from zero.
            homeButtonAnim.setDescendantAlpha(0.5f, 1.0f);
            homeButtonAnim.setVisibleOnStart(true);
            if (shouldAnimatePosition) {
                startPosX = (mConfigButton.getX() - (mConfigButton.getWidth() / 2f))
                        - (mVoiceSearchButton.getWidth() / 2f);
                endPosX = mVoiceSearchButton.getX();
                homeButtonAnim.setX(startPosX, endPosX);
            }
            homeButtonAnim.setInterpolator(VOICE_BUTTON_ANIM_INTERPOLATOR);
            animSet.addAnimation(homeButtonAnim);
        }

        return animSet;
    }
}
