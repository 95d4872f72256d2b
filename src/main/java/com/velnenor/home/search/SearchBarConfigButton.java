package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;

/**
 * Button in the search bar configuration component.
 */
public class SearchBarConfigButton extends NinePatchImage {

    private SearchBarConfigButtonListener mListener;
    private final AccessibleButton mButtonView;
    private final Label mShowLabelView;
    private final Label mHideLabelView;

    private boolean mShowLabelVisible;

    private float mHorizontalMargin;
    private float mVerticalMargin;
    private float mTextSize;
    private float mMaxWidth;
    private float mMaxLabelViewWidth;
    private float mMaxLabelViewHeight;

    private final float mTextShadowWidth;

    private final ColorFilter mPressedButtonStateColorFilter;

    /**
     * @param scene Which scene this component should be created for.
     */
    public SearchBarConfigButton(Scene scene) {
        super(scene, R.drawable.search_bar_show_hide_button);
        mButtonView = createButtonView(scene);
        addChild(mButtonView);

        mShowLabelView = new Label(scene, R.string.settings_search_bar_show_button_text);
        mHideLabelView = new Label(scene, R.string.settings_search_bar_hide_button_text);
        mShowLabelView.setTextShadow(2, 1, 1, 1);
        mHideLabelView.setTextShadow(2, 1, 1, 1);
        // Keep this in step with the shadow radius of 2 passed to setTextShadow above. It is
        // reserved from the label width in layout().
        mTextShadowWidth = 2;

        Resources res = scene.getContext().getResources();
        int color = res.getColor(R.color.desktop_search_bar_config_button_text_color);
        mShowLabelView.setTextColor(color);
        mHideLabelView.setTextColor(color);

        mButtonView.addChild(mShowLabelView);
        mButtonView.addChild(mHideLabelView);

        int statePressedColor = res.getColor(R.color.pressed_state_color);

        // Multiplies the label's colours by the pressed colour and adds nothing, which tints the
        // text while it is pressed.
        mPressedButtonStateColorFilter = new LightingColorFilter(statePressedColor, 0);

        // Only reads dimensions; no layout happens until layout() is called.
        updateConfiguration();
        setName("SearchBarConfigButton");
    }

    /**
     * Updates text size and configuration.
     */
    public void updateConfiguration() {
        Context context = getScene().getContext();
        Resources res = context.getResources();

        mTextSize = res.getDimensionPixelSize(R.dimen.desktop_search_bar_config_button_text_size);
        mHorizontalMargin =
                res.getDimensionPixelSize(R.dimen.desktop_search_bar_config_button_horizontal_margin);
        mVerticalMargin =
                res.getDimensionPixelSize(R.dimen.desktop_search_bar_config_button_vertical_margin);
    }

    /**
     * Set max width of config button. This will limit the size of the button
     * no matter how much margin and padding is set.
     * @param maxWidth Max width of the button component.
     */
    public void setMaxWidth(float maxWidth) {
        mMaxWidth = maxWidth;
    }

    /**
     * Performs layout. Resizes the button component to match the label view size.
     */
    public void layout() {
        Rect padding = getNinePatchPadding();
        // Horizontal space uses mVerticalMargin and vertical space uses mHorizontalMargin, here
        // and below. mMaxWidth is 0 until setMaxWidth is called. With a max width of 300, a margin
        // of 10, padding of 8 + 8 and a shadow of 2, the limit is 300 - 20 - 16 - 2 = 262.
        float labelMaxWidth =
                mMaxWidth -
                        mVerticalMargin * 2 - padding.right - padding.left - mTextShadowWidth;

        updateLabelViews(labelMaxWidth);
        // Sizing to the larger of both labels keeps the button the same size when the label
        // toggles.
        float width = mMaxLabelViewWidth + mVerticalMargin * 2;
        float height = mMaxLabelViewHeight + mHorizontalMargin * 2;
        setContentSize(width, height);

        mButtonView.setSize(width, height);

        Layouter.place(mButtonView, 0.5f, 0.5f, this, 0.5f, 0.5f);

        Layouter.place(mShowLabelView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mHideLabelView, 0.5f, 0.5f, this, 0.5f, 0.5f);

        // Enlarges the touch area by 30% of the height on every side. For example, a height of 40
        // gives 12 px.
        float touchPadding = getHeight() * 0.3f;
        mButtonView.setTouchPadding(touchPadding, touchPadding, touchPadding, touchPadding);
    }

    /**
     * Show the 'show label' in the button.
     */
    public void enableShowLabel() {
        // layout() is what applies label visibility, through updateLabelViews.
        mShowLabelVisible = true;
        layout();
        getScene().invalidateComponent(this);
    }

    /**
     * Show the 'hide label' in the button.
     */
    public void enableHideLabel() {
        mShowLabelVisible = false;
        layout();
        getScene().invalidateComponent(this);
    }

    /**
     * Toggle the button's label between 'show' and 'hide'.
     */
    public void toggleLabel() {
        if (mShowLabelVisible) {
            enableHideLabel();
        } else {
            enableShowLabel();
        }
    }

    /**
     * Returns if the show label is visible or not.
     * @return If the show label is visible.
     */
    public boolean isShowLabelVisible() {
        return mShowLabelVisible;
    }

    private void updateLabelViews(float maxWidth) {
        mShowLabelView.setTextSize(mTextSize);
        mHideLabelView.setTextSize(mTextSize);
        mShowLabelView.setTextMaxWidth(maxWidth);
        mHideLabelView.setTextMaxWidth(maxWidth);
        mMaxLabelViewWidth =
                Math.max(mShowLabelView.getWidth(), mHideLabelView.getWidth());
        mMaxLabelViewHeight =
                Math.max(mShowLabelView.getHeight(), mHideLabelView.getHeight());
        // Both labels stay measured, but only one is shown.
        mShowLabelView.setVisible(mShowLabelVisible);
        mHideLabelView.setVisible(!mShowLabelVisible);
    }

    /**
     * Set this button to be enable or disabled.
     * @param enable Is the button enabled.
     */
    public void enable(boolean enable) {
        mButtonView.setTouchEnabled(enable);
        // Clears any pressed tint, so disabling the button mid-press does not leave the label
        // tinted.
        mShowLabelView.getPaint().setColorFilter(null);
        mHideLabelView.getPaint().setColorFilter(null);
    }

    /**
     * Set a listener that will be called when the button is clicked.
     * @param listener A listener.
     */
    public void setListener(SearchBarConfigButtonListener listener) {
        mListener = listener;
    }

    private AccessibleButton createButtonView(Scene scene) {
        AccessibleButton buttonView = new AccessibleButton(scene);
        buttonView.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                if (mListener != null) {
                    mListener.onConfigButtonClick();
                }
            }

            @Override
            public void onPress(Button button, float x, float y) {
                // Only the label currently shown gets the pressed tint.
                Label labelView = mShowLabelVisible ? mShowLabelView : mHideLabelView;

                labelView.getPaint().setColorFilter(mPressedButtonStateColorFilter);

                mScene.invalidateComponent(labelView);
            }

            @Override
            public void onRelease(Button button, float x, float y) {
                // Both filters are cleared, because the visible label may have changed between
                // press and release.
                mShowLabelView.getPaint().setColorFilter(null);
                mHideLabelView.getPaint().setColorFilter(null);
                mScene.invalidateComponent(mShowLabelVisible ? mShowLabelView : mHideLabelView);
            }
        });

        return buttonView;
    }

    /**
     * Interface to implement when listening to button click.
     */
    public interface SearchBarConfigButtonListener {
        /**
         * Called when the button is clicked.
         */
        void onConfigButtonClick();
    }
}
