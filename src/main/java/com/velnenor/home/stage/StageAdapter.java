/*
 * Presents a one-page stage model to the page view. Item count, ids and grid locations come from
 * StageModel. Views are built by PageItemViewFactory and then styled by one shared
 * PageItemViewUpdater, whose icon and label sizes are computed from the current grid, the user's
 * grid size and the icon scaling. The constructor calls updateConfiguration once, and it must be
 * called again after each orientation or grid change so that getLocation and the sizes use the new
 * grid. Model callbacks are forwarded to the observable, either as a whole-content refresh or as
 * per-item notifications.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.settings.UserSettings.PageTransition;
import com.velnenor.home.settings.UserSettings.UserSettingsListener;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.LayoutUtils;

/**
 * The adapter for the stage. The stage is a one page "Desktop".
 */
public abstract class StageAdapter extends PageViewBaseAdapter {

    /**
     * Replaced on each updateConfiguration call; its mCols and mRows drive the mapping from linear
     * position to column and row in getLocation, and its cell size drives icon and text sizing.
     */
    protected Grid mGrid;

    /**
     * The picked up item should not have a label/icon when dragging.
     */
    Item mPickedUpItem = null;

    /**
     * True if in landscape mode, false otherwise.
     */
    protected boolean mLandscape = false;

    /**
     * Sole source of items, resources, count and capacity; the adapter keeps no item list of its
     * own.
     */
    protected final StageModel mModel;

    /**
     * Read for grid size, desktop grid data and icon scaling, and the listener below is registered
     * on it.
     */
    final UserSettings mUserSettings;

    /**
     * The scene.
     */
    protected final Scene mScene;

    /**
     * Taken from the scene and used only for resources and colors.
     */
    private final Context mContext;

    /**
     * The page view item view listener.
     */
    protected final PageItemViewListener mPageItemViewListener;

    /**
     * Kept in a field so the registered listener instance stays reachable; only
     * onIconScalingChanged does any work.
     */
    UserSettingsListener mUserSettingsListener;

    /**
     * Holds the sizes and colors computed by updateIconLabelViewValues and applies them to every
     * view built or updated by this adapter.
     */
    final PageItemViewUpdater mPageItemViewUpdater;

    /**
     * Creates a new stage adapter.
     *
     * @param userSettings The user settings.
     * @param model The stage model.
     * @param scene The scene.
     * @param pageItemViewListener The page view item view listener.
     * @param grid The stage grid.
     */
    public StageAdapter(UserSettings userSettings, StageModel model, Scene scene,
            PageItemViewListener pageItemViewListener, Grid grid) {
        mModel = model;
        mUserSettings = userSettings;
        mScene = scene;
        mContext = scene.getContext();
        mPageItemViewListener = pageItemViewListener;
        mPageItemViewUpdater = new PageItemViewUpdater();
        // Must run after mScene, mContext, mUserSettings and mPageItemViewUpdater are assigned,
        // because it reads the scene for orientation and then sizes icons from all of them.
        updateConfiguration(grid);
        mUserSettingsListener = new UserSettingsListener() {
            @Override
            public void onShowLabelsInStageChanged() {
                // Empty on purpose.
            }

            @Override
            public void onIconScalingChanged() {
                // Recomputes the shared icon and label values so that views styled afterwards use
                // the new scaling.
                updateIconLabelViewValues();
            }

            @Override
            public void onUserSettingsLoaded() {
                // Empty on purpose.
            }

            @Override
            public void onResourcesChanged() {
                // Empty on purpose.
            }

            @Override
            public void onIconSizeChanged() {
                // Empty on purpose.
            }

            @Override
            public void onHideAppTrayIconChanged(boolean shouldHide) {
                // Empty on purpose.
            }

            @Override
            public void onIconPackChanged() {
                // Empty on purpose.
            }

            @Override
            public void onIconBackPlateChanged() {
                // Empty on purpose.
            }

            @Override
            public void onAutoArrangeItemsChanged() {
                // Empty on purpose.
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(final boolean enabled,
                    final boolean hidden) {
                // Empty on purpose.
            }

            @Override
            public void onAllowRotateChanged() {
                // Empty on purpose.
            }

            @Override
            public void onPageTransitionChanged(PageTransition transition) {
                // Empty on purpose.
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(
                    boolean enabled) {
                // Empty on purpose.
            }

            @Override
            public void onGridSizeChanged() {
                // Empty on purpose.
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public final int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public final PageItemView getItemView(int position) {
        // An out-of-range position returns null instead of throwing.
        if (mModel != null && position >= 0 && position < mModel.getCount()) {
            ResourceItem item = mModel.getResource(position);
            Item dataItem = mModel.getItem(position);
            PageItemView pageItemView = PageItemViewFactory.getFactory().createPageItemView(
                    dataItem, item, mScene, mPageItemViewListener);
            // Sizes are applied after the factory has built the view, and visibility is set last,
            // based on the item's drop-animation state.
            mPageItemViewUpdater.updateIconLabelView(pageItemView, item);

            updateLabelVisibility(pageItemView, dataItem);
            updateIconVisibility(pageItemView, dataItem);

            return pageItemView;
        }
        return null;
    }

    private void updateIconVisibility(PageItemView pageItemView, Item dataItem) {
        if (pageItemView instanceof IconLabelView) {
            IconLabelView labelView = (IconLabelView)pageItemView;
            // The icon stays hidden while the item's drop animation runs and reappears on the next
            // update once that animation is over.
            labelView.getImage().setVisible(!isItemDropAnimated(dataItem));
        }
    }

    private void updateLabelVisibility(PageItemView pageItemView, Item dataItem) {
        if (pageItemView instanceof IconLabelView) {
            IconLabelView labelView = (IconLabelView)pageItemView;

            // 0 hides the label; tablets use mode 3, other devices mode 2.
            int labelVisibility = 0;
            // The label is shown only when the stage label setting is on and the item is not being
            // drop-animated; otherwise it stays at 0.
            if (UserSettings.shouldShowLabelsInStage() && !isItemDropAnimated(dataItem)) {
                labelVisibility = HomeApplication.useTabletLayout() ? 3
                    : 2;
            }

            labelView.setLabelVisibility(labelVisibility);
        }
    }

    @Override
    public final void updateItemView(PageItemView pageItemView, int position) {
        // Unlike getItemView, no bounds check is done here; a null resource leaves the view
        // unchanged.
        ResourceItem item = mModel.getResource(position);
        if (item != null) {
            Item dataItem = mModel.getItem(position);

            PageItemViewFactory.getFactory().updatePageItemView(pageItemView, dataItem, item);
            mPageItemViewUpdater.updateIconLabelView(pageItemView, item);

            updateLabelVisibility(pageItemView, dataItem);
            updateIconVisibility(pageItemView, dataItem);
        }
    }

    @Override
    public final void releaseView(PageItemView pageItemView) {
        if (pageItemView != null) {
            pageItemView.release();
        }
    }

    @Override
    public final void getLocation(int position, PageLocation pageLocation) {
        // The model stores a linear index; column is index modulo columns and row is index divided
        // by columns. For example, with 4 columns, position 6 gives column 2 and row 1.
        ItemLocation location = mModel.getItem(position).mLocation;

        pageLocation.page = location.page;
        pageLocation.col = location.position % mGrid.mCols;

        int row = location.position / mGrid.mCols;
        if (mLandscape) {
            // In landscape the row order is flipped against the last row and the offset. With 5
            // rows and offset 0, row 1 becomes |1 - 4 - 0| = 3, so rows count from the other end.
            row = Math.abs(row - getMaxRowPosition() - getRowOffset());
        }
        pageLocation.row = row;

        //Note: this adapter doesn't support spanning items.
        pageLocation.colSpan = 1;
        pageLocation.rowSpan = 1;
    }

    /**
     * Gets the row offset, which is the extra rows outside the screen.
     *
     * @return The row offset.
     */
    public int getRowOffset() {
        // Zero by default; because this method is public and not final, subclasses can override it
        // to shift the landscape row mapping in getLocation.
        return 0;
    }

    /**
     * Gets the maximum row position that is allowed.
     *
     * @return The max allowed row position.
     */
    public int getMaxRowPosition() {
        // Last valid row index, used as the pivot of the landscape flip in getLocation.
        return mGrid.mRows - 1;
    }

    @Override
    public final int[] getPagePositions() {
        // Stage only has one page.
        return new int[] { 0 };
    }

    @Override
    public final long getItemId(int position) {
        // Ids are the items' unique ids, which getIndex and isItemPickedUp compare against.
        return mModel.getItem(position).mUniqueId;
    }

    @Override
    public final int getIndex(long itemId) {
        // Linear scan through the model; with duplicate ids the first match wins, and an unknown
        // id gives -1.
        for (int i = 0; i < mModel.getCount(); i++) {
            if (getItemId(i) == itemId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final boolean isPageEmpty(int pagePosition) {
        return mModel.isPageEmpty(pagePosition);
    }

    @Override
    public final void onModelItemChanged(Item changedItem) {
        // Matching uses equals, so every model item equal to the changed one is notified by its
        // own unique id.
        for (Item item : mModel.getItems()) {
            if (item.equals(changedItem)) {
                notifyPageItemChanged(item.mUniqueId);
            }
        }
    }

    @Override
    public final void onModelChanged() {
        // Structural and ordering changes both trigger a full content refresh rather than per-item
        // updates.
        mObservable.notifyContentChanged();
    }

    @Override
    public final void onModelOrderChanged() {
        mObservable.notifyContentChanged();
    }

    @Override
    public final int getPageCount() {
        return 1;
    }

    @Override
    public final int getDefaultPagePosition() {
        return 0;
    }

    @Override
    public final int getHomePagePosition() {
        return 0;
    }

    @Override
    public final int getMaximumNumberOfPages() {
        return 1;
    }

    /**
     * Returns the item location in the stage for a grid column and grid row.
     *
     * @param col The grid col position.
     * @param row The grid row position.
     * @return The item location.
     */
    public abstract ItemLocation getLocationForColRow(int col, int row);

    /**
     * Updates the configuration of this adapter. This method must be called
     * whenever the configuration of Home changes, ex. orientation changes
     * or settings changes.
     *
     * @param grid The stage grid.
     */
    public final void updateConfiguration(Grid grid) {
        mGrid = grid;
        // Orientation is read from the scene here, so getLocation's landscape flip follows the
        // latest configuration.
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        updateIconLabelViewValues();
    }

    final void updateIconLabelViewValues() {
        // Starts from resource defaults for icon and text size; the portrait branches below
        // replace them when grid, grid size and desktop grid data are all present.
        Resources res = mContext.getResources();
        int iconSize = res.getDimensionPixelSize(R.dimen.stage_icon_image_size);

        int textPixelSize = res.getDimensionPixelSize(R.dimen.stage_icon_label_text_size);

        GridSizeSetting currentGridSize = mUserSettings.getGridSize();
        Grid currentGrid = mGrid;
        GridData desktopGridData = mUserSettings.mDesktopGridData;
        Scene scene = mScene;

        if (currentGrid != null && currentGridSize != null && desktopGridData != null
                && !LayoutUtils.isLandscapeScene(scene)) {
            float desktopAdaptiveIconScalingFactor = currentGridSize.getDesktopMaxIconWidthFactorInPortrait(
                    desktopGridData.cellWidthPort, desktopGridData.cellHeightPort);
            // Icon size is the smaller of a height-based size and 85% of the cell width. For
            // example, ratio 0.5, cell height 200 and factor 1.0 give 100; cell width 110 gives
            // 93.5, so the result rounds to 94.
            iconSize = Math.round(Math.min(currentGridSize.mStageIconToCellHeightPortraitDefaultRatio
                    * currentGrid.mCellHeight * desktopAdaptiveIconScalingFactor,
                    0.85f * currentGrid.mCellWidth));
        }
        // User scaling applies in every case, including the landscape resource default; for
        // example, 94 at scaling 1.2 gives 112.8, which rounds to 113.
        iconSize = Math.round(iconSize * mUserSettings.mIconScaling);

        int maxTextPixelSize = res.getDimensionPixelSize(R.dimen.stage_icon_label_max_text_size);

        if (currentGrid != null && currentGridSize != null && desktopGridData != null
                && !LayoutUtils.isLandscapeScene(scene)) {
            float desktopAdaptiveIconScalingFactor = currentGridSize.getDesktopMaxIconWidthFactorInPortrait(
                    desktopGridData.cellWidthPort, desktopGridData.cellHeightPort);
            float configFontScale = GridSizeSetting.getTextSizeScaleFactor(res);

            // Text size follows the cell height, the adaptive factor and the system font scale.
            // For example, 0.07 × 200 × 1.0 × 1.3 = 18.2, which rounds to 18.
            textPixelSize = Math.round(currentGridSize.mStageTextLineToCellHeightPortraitDefaultRatio
                    * currentGrid.mCellHeight * desktopAdaptiveIconScalingFactor * configFontScale);
        }
        // The cap applies to both the computed size and the resource default, so a large font
        // scale cannot grow the label past the maximum.
        textPixelSize = Math.min(textPixelSize, maxTextPixelSize);

        int labelMaxLines = res.getInteger(R.integer.stage_item_text_lines);
        int labelColor = ContextCompat.getColor(mContext,R.color.stage_text_color);
        int labelShadowColor = ContextCompat.getColor(mContext, R.color.stage_text_shadow_color);
        TypedValue labelMargin = new TypedValue();
        // The margin is read as a raw float rather than a dimension and is passed on as a ratio,
        // so the resource must be a float value.
        res.getValue(R.dimen.stage_icon_label_margin, labelMargin, true);
        float labelMarginRatio = labelMargin.getFloat();

        mPageItemViewUpdater.setIconLabelViewValues(labelMaxLines, textPixelSize,
                maxTextPixelSize, labelColor, labelShadowColor, iconSize, labelMarginRatio);
    }

    /**
     * Checks if the stage is full.
     *
     * @return True if the stage is full. False otherwise.
     */
    public final boolean isFull() {
        // Uses >= so that a count above capacity also reports full.
        return mModel.getCount() >= mModel.getMaxNumberOfItems();
    }

    @Override
    public final boolean isItemPickedUp(Item item) {
        // Compares unique ids, so a different instance of the same item still counts as picked up;
        // a null picked-up item means nothing is being dragged.
        return mPickedUpItem != null && mPickedUpItem.mUniqueId == item.mUniqueId;
    }
}
