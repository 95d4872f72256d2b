/*
 * A tappable nine-patch "apply" button for the CUI grids, with a centered text label inside an
 * accessible touch button. The constructor works out the width limits from the orientation and the
 * grid type, and sets up the press tint and the label. layoutButton then sizes the button around
 * the label within those limits. Pressing tints the background and releasing clears the tint. A
 * click is passed to CuiGridButtonListener with the component id and grid type, but only while the
 * button is enabled. enableButton switches touch, click sound and label color together.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.presenter.view.HomeAccessibleButton;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.LayoutUtils;

public final class CuiGridButton extends NinePatchImage {
    /* package */final CuiGridButtonListener mListener;

    public interface CuiGridButtonListener {
        void onCuiGridButtonClicked(int viewId, int gridType);
    }

    /**
     * Shared by every instance and created lazily the first time a button is built, so the font is
     * looked up only once per process.
     */
    private static Typeface sFont;

    private Label mLabelView;

    private float mHorizontalMargin;
    /* package */float mVerticalMargin;

    protected final int mGridType;

    /**
     * Starts from the constructor's initiallyDisabled argument as given. It gates the onClick
     * callback and sets the initial touch, sound and label color.
     */
    public boolean mEnabled;
    private HomeAccessibleButton mButtonView;

    /**
     * Upper bound in pixels for the whole button; layoutButton subtracts margins and nine-patch
     * padding from it to get the label's text limit.
     */
    private float mMaxWidth;
    private float mMinWidth;
    private int mDisabledTextColor;
    private int mEnabledTextColor;

    /* package */ColorFilter mPressedButtonStateColorFilter;

    public CuiGridButton(Scene scene, int gridType, CuiGridButtonListener listener,
            boolean initiallyDisabled, int stringIndex, float maxWidthRatio) {

        super(scene, R.drawable.grid_apply_button);

        mGridType = gridType;
        mListener = listener;
        mEnabled = initiallyDisabled;
        final Context context = mScene.getContext();
        Resources res = context.getResources();

        mHorizontalMargin = res
                .getDimensionPixelSize(R.dimen.cui_grid_apply_button_horizontal_margin);
        mVerticalMargin = res
                .getDimensionPixelSize(R.dimen.cui_grid_apply_button_default_vertical_margin);

        // In landscape the width follows the grid the button belongs to. In portrait it is a
        // fraction of the scene width, for example 1080 * 0.5 = 540.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            switch (mGridType) {
                case 5 : {
                    // Two size cells wide, matching the two columns CuiGridHandler uses for type 5
                    // in landscape.
                    mMaxWidth = res.getDimensionPixelSize(R.dimen.cui_grid_size_cell_width) * 2;
                    break;
                }
                case 6 : {
                    // Number of transition columns, rounded up: for example 10 transitions over 3
                    // rows gives ceil(3.33) = 4 columns, so the limit is 4 cell widths.
                    int itemCount = (int) Math.ceil((double) UserSettings.PageTransition.values().length /
                                res.getInteger(R.integer.cui_transition_grid_rows));
                    mMaxWidth = itemCount * res.getDimensionPixelSize(R.dimen.cui_transition_cell_width);
                    break;
                }
                default: {
                    mMaxWidth = res.getInteger(R.integer.cui_wallpaper_grid_columns)
                            * res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper);
                }
            }
        } else {
            mMaxWidth = mScene.getWidth() * maxWidthRatio;
        }
        // Capped at mMaxWidth so the minimum can never exceed the maximum on narrow grids.
        mMinWidth = Math.min(res.getDimensionPixelSize(R.dimen.cui_grid_apply_button_min_width),
                mMaxWidth);

        // Multiplies the background's colors by the pressed-state color and adds nothing,
        // darkening or tinting it while pressed.
        mPressedButtonStateColorFilter = new LightingColorFilter(
                ContextCompat.getColor(context,
                        R.color.cui_grid_apply_button_pressed_state_color),
                0);

        mEnabledTextColor = ContextCompat.getColor(context,
                R.color.cui_grid_apply_button_enabled_text_color);
        mDisabledTextColor = ContextCompat.getColor(context,
                R.color.cui_grid_apply_button_disabled_text_color);

        mButtonView = new HomeAccessibleButton(mScene);
        mButtonView.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onPress() {
                // Applies the filter to this nine-patch's own paint, not the label's, and
                // invalidates so the change is redrawn.
                getPaint().setColorFilter(mPressedButtonStateColorFilter);
                mScene.invalidateComponent(CuiGridButton.this);
            }

            @Override
            public void onRelease() {
                getPaint().setColorFilter(null);
                mScene.invalidateComponent(CuiGridButton.this);
            }

            @Override
            public void onClick() {
                // Touch is also disabled when mEnabled is false; this check additionally guards
                // clicks that arrive another way, such as through accessibility.
                if (mEnabled) {
                    mListener.onCuiGridButtonClicked(getId(), mGridType);
                }
            }
        });
        addChild(mButtonView);
        mButtonView.setTouchEnabled(mEnabled);
        mButtonView.mClickSoundEnabled = mEnabled;
        mButtonView.setName("CuiWysiwygGridAccessibleButton");
        // The same string index serves as the accessibility description and the visible label
        // text.
        mButtonView.setDescription(stringIndex);
        mButtonView.setProperty("KeyboardFocusGroup", "ApplyCuiGridViewGroup");

        mLabelView = new Label(mScene, stringIndex);
        res = mScene.getContext().getResources();
        if (sFont == null) {
            sFont = Typeface.create(res.getString(R.string.cui_grid_button_font_name),
                    Typeface.NORMAL);
        }
        mLabelView.setTextTypeface(sFont);
        mLabelView.setTextSize(res.getDimensionPixelSize(R.dimen.cui_grid_apply_button_text_size));
        mLabelView.setTextColor(mEnabled ? mEnabledTextColor : mDisabledTextColor);
        mButtonView.addChild(mLabelView);

        setName(getClass().getSimpleName());
    }

    /**
     * Changes the button enabled state.
     * @param enable Set to true to enable the button
     */
    public void enableButton(boolean enable) {
        // Touch, click sound, label color and the flag are all updated together, and the component
        // is invalidated so the new color is drawn.
        mButtonView.setTouchEnabled(enable);
        mButtonView.mClickSoundEnabled = enable;
        if (enable) {
            mLabelView.setTextColor(mEnabledTextColor);
        } else {
            mLabelView.setTextColor(mDisabledTextColor);
        }
        mEnabled = enable;
        mScene.invalidateComponent(this);
    }

    /**
     * Update layout of button and label
     */
    public void layoutButton() {
        final Rect np = getNinePatchPadding();
        // Text limit is the maximum width minus twice mVerticalMargin and the nine-patch side
        // padding: with 400 max, 20 margin and 10+10 padding the label may be 340 wide.
        float maxTextWidth = mMaxWidth - mVerticalMargin * 2 - np.right - np.left;
        mLabelView.setTextMaxWidth(maxTextWidth);
        float labelWidth = mLabelView.getWidth();
        float labelHeight = mLabelView.getHeight();
        // Content width is the label plus the same side margins, but never below the minimum minus
        // padding: a 100-wide label gives max(140, 200-20) = 180.
        float width = Math.max(labelWidth + mVerticalMargin * 2,
                mMinWidth - np.right - np.left);
        float height = labelHeight + mHorizontalMargin * 2;

        setContentSize(width, height);

        // Touch area grows by 30% of the height measured after setContentSize, in both dimensions,
        // and the button and label are centered on this component.
        float extraTouchSize = getHeight() * 0.3f;
        mButtonView.setSize(width + extraTouchSize, height + extraTouchSize);
        Layouter.place(mButtonView, .5f, .5f, this, .5f, .5f);
        Layouter.place(mLabelView, .5f, .5f, this, .5f, .5f);

    }

    public int getButtonGridType() {
        return mGridType;
    }

}
