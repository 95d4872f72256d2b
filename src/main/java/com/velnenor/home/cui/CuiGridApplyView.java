package com.velnenor.home.cui;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DisplayData;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * The view for grid views that contain an apply button at the bottom.
 *
 */
public class CuiGridApplyView extends CuiGridView {

    public final CuiGridButton mApplyButton;

    public int mHighlightedItemId;

    private final boolean mIsScrollable;
    private final boolean mIsPortrait;

    private ComponentAnimation mApplyButtonFadeAnimation;

    public CuiGridApplyView(Scene scene, KeyboardFocusManager keyboardFocusManager,
            boolean isVertical, boolean isMenuHorizontal, boolean scrollable, boolean hasHeader,
            Component headerComponent, CuiGridButton applyButton,
            boolean applyButtonVisible, int highlightedGridItemId,
            float headerOffset, int numberOfPendingGridItems) {
        super(scene, keyboardFocusManager, isVertical, isMenuHorizontal, scrollable, hasHeader,
                headerComponent, headerOffset, numberOfPendingGridItems);

        mHighlightedItemId = highlightedGridItemId;

        mApplyButton = applyButton;
        // The button is laid out first so its height is valid when the footer offset is derived
        // from it below.
        mApplyButton.layoutButton();
        mIsScrollable = scrollable;
        mIsPortrait = isVertical;

        addChild(mApplyButton);
        setId(R.id.cui_apply_view);

        if (mIsScrollable) {
            // A scrollable view reserves twice the button height as fixed bottom space.
            // Non-scrollable views keep the footer offset from the parent.
            mFooterOffset = mApplyButton.getHeight() * 2;
        }

        // The starting visibility is set directly, with no fade. Later changes go through
        // setApplyButtonVisibility.
        mApplyButton.setVisible(applyButtonVisible);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Any pending fade task is removed from the scene, so no animation outlives the view.
        removeApplyButtonAnimationIfNeeded();
        super.onDestroy();
    }

    /**
     * When size is set the apply button needs to be layouted.
     */
    @Override
    public final void setSize(float width, float height) {
        super.setSize(width, height);
        layoutButtons();
    }

    @Override
    protected final void onContentChanged() {
        super.onContentChanged();
        layoutButtons();
    }

    private void layoutButtons() {
        // With no adapter yet, a cell height of 0 and a single row are used for padding.
        float cellHeight = mAdapter != null ? mAdapter.mModel.getCellHeight() : 0;
        int numberOfRows = mAdapter != null ? mAdapter.mModel.getNumberOfRows() : 1;
        layoutButtons(cellHeight, numberOfRows);
    }

    final void setApplyButtonVisibility(boolean visible) {
        // A running fade is cancelled first. If one was removed, the button may be stopped part
        // way through, so the new fade starts even when the visibility flag already matches the
        // target.
        boolean removed = removeApplyButtonAnimationIfNeeded();

        if (visible) {
            if (!mApplyButton.isSetToVisible() || removed) {
                mApplyButtonFadeAnimation = createButtonFadeInAnimation(mApplyButton);

                getScene().addTask(mApplyButtonFadeAnimation);
            }
        } else {
            if (mApplyButton.isSetToVisible() || removed) {
                mApplyButtonFadeAnimation = createButtonFadeOutAnimation(mApplyButton);

                getScene().addTask(mApplyButtonFadeAnimation);
            }
        }
    }

    private boolean removeApplyButtonAnimationIfNeeded() {
        boolean removed = false;

        if (mApplyButtonFadeAnimation != null) {
            removed = getScene().removeTask(mApplyButtonFadeAnimation);
            mApplyButtonFadeAnimation = null;
        }

        return removed;
    }

    /**
     * Creates a component animation used to fade in the button
     *
     * @param button the button whose alpha is animated
     * @return the component animation
     */
    protected static ComponentAnimation createButtonFadeInAnimation(CuiGridButton button) {
        ComponentAnimation componentAnimation = new ComponentAnimation(button);

        componentAnimation.setDuration(175);
        componentAnimation.setAlpha(0f, 1f);
        componentAnimation.setDescendantAlpha(0f, 1f);
        // The button is made visible at the start, so the fade from alpha 0 can be seen.
        componentAnimation.setVisibleOnStart();
        componentAnimation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());

        return componentAnimation;
    }

    /**
     * Creates a component animation used to fade out the button
     *
     * @param button the button whose alpha is animated
     * @return the component animation
     */
    protected static ComponentAnimation createButtonFadeOutAnimation(CuiGridButton button) {
        ComponentAnimation componentAnimation = new ComponentAnimation(button);

        componentAnimation.setDuration(175);
        componentAnimation.setAlpha(1f, 0f);
        componentAnimation.setDescendantAlpha(1f, 0f);
        componentAnimation.setVisibleOnStart();
        // The button is marked invisible once fully transparent, so later visibility checks see it
        // hidden.
        componentAnimation.setInvisibleOnEnd(true);
        componentAnimation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());

        return componentAnimation;
    }

    /**
     * The id is stored even without an adapter, so it applies once items are refreshed later. Only
     * positions with an existing item view are refreshed.
     */
    public final void setHighlightedGridItemId(int id) {
        mHighlightedItemId = id;
        if (mAdapter == null) {
            return;
        }
        int numberOfItems = mAdapter.mModel.getGridItemCount();
        for (int position=0; position<numberOfItems; position++) {
            final CuiGridItemView item = getItem(position);
            if (item != null) {
                refreshItemOnPosition(item, position);
            }
        }
    }

    @Override
    protected final void refreshItemOnPosition(CuiGridItemView itemView, int position) {
        if (itemView instanceof HighlightGridItemView) {
            boolean highlightEnable = false;
            if (mAdapter != null) {
                int itemId = mAdapter.mModel.getHighlightId(position);
                // Integer.MAX_VALUE means "no highlight id" and never matches, even if the
                // highlighted id itself is MAX_VALUE.
                if (itemId != Integer.MAX_VALUE && itemId == mHighlightedItemId) {
                    highlightEnable = true;
                }
            }
            ((HighlightGridItemView) itemView).enableHighlight(highlightEnable);
            if (highlightEnable) {
                // The view scrolls to each highlighted item it refreshes. When several match, the
                // last position refreshed decides the final scroll.
                setScrollPosition(position);
            }
        }
    }

    /**
     * Sets padding and layouts the apply button.
     *
     * <li>Scrollable and portrait will always keep the button under the content in place.
     * <li>Scrollable and landscape will always keep the button under content and take up all
     *     of the bottom fixed space (this view's footerOffset).
     * <li>Non-scrollable and portrait will always keep the button directly under the content.
     * <li>Non-scrollable and landscape will always keep the button aligned at the bottom.
     *
     * @param rowHeight height of an item taken from model, for inner padding calculation
     * @param numberOfRows number of rows, for inner padding calculation
     */
    protected void layoutButtons(float rowHeight, int numberOfRows) {
        // The right and bottom display insets are applied on every layout pass, so the button
        // stays clear of them.
        this.setInnerMargin(0, 0, DisplayData.getRightInset(), DisplayData.getBottomInset());

        setButtonPadding(rowHeight, numberOfRows, mApplyButton);
        // The button's bottom centre is anchored to this view's bottom centre. The padding set
        // above sets its distance from the content.
        Layouter.placeGivenAxes(mApplyButton, 0.5f, 1.0f, this, 0.5f, 1.0f, 2);
    }

    protected final void setButtonPadding(float rowHeight, int numberOfRows, CuiGridButton button) {
        float padding;

        // Handle button grid type
        final int type = button.getButtonGridType();
        // Grid type 4 uses a fixed container height from resources instead of the model's cell
        // height.
        if (type == 4) {
            rowHeight = mScene.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.cui_wallpaper_button_container_height);
        }

        if (mIsPortrait) {
            // In portrait the button is centred within one row height. For example, a 120 px row
            // and an 80 px button give 20 px of padding above and below.
            padding = (rowHeight - button.getHeight(1)) / 2;
        } else if (mIsMenuHorizontal) {
            // In landscape with a horizontal menu, the padding is left unchanged.
            return;
        } else if (mIsScrollable) {
            // For scrollable landscape the button is centred in the footer. For example, a 160 px
            // footer and an 80 px button give 40 px.
            padding = (mFooterOffset - button.getHeight(1)) / 2;
        } else {
            // The leftover height after header, footer and rows is split around the button. For
            // example, 1000 − 100 − 0 − 3×200 leaves 300, so a 100 px button gets 100 px each
            // side.
            float emptySpace = getHeight() - mHeaderOffset - mFooterOffset - (rowHeight * numberOfRows);
            padding = (emptySpace - button.getHeight(1)) / 2;
        }
        button.setPadding(0, padding, 0, padding);
    }
}
