/*
 * Connects DesktopModel to the page view. The base adapter's callbacks are answered by reading the
 * model by position, and views are built through the PageItemViewFactory and then styled by a
 * shared PageItemViewUpdater. The updater's icon and label metrics are computed in the constructor
 * from resources, grid data and the user's icon scaling, and getItemView and updateItemView apply
 * them to each view. Model change callbacks reach observers only while HomeFragment reports this
 * adapter's scene as the active one. Widget views also get the touch-consumed handler attached
 * each time they are created or rebound.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.AdvWidgetItemView;
import com.velnenor.home.presenter.view.AppWidgetItemView;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;

/**
 * The PageViewBaseAdapter for the desktop.
 */
public final class DesktopAdapter extends PageViewBaseAdapter {
    /**
     * Read by position throughout; getItemView is the only method that checks it for null.
     */
    DesktopModel mModel;

    /**
     * The currently picked up Item.
     */
    Item mPickedUpItem = null;

    private final PageItemViewListener mPageItemViewListener;
    private final Context mContext;
    private final DesktopTouchConsumedHandler mTouchConsumedHandler;
    private final UserSettings mUserSettings;
    private final Scene mScene;

    /**
     * Holds the icon and label values set by updateIconLabelViewValues; it has to exist before
     * that call, so the constructor creates it first.
     */
    public final PageItemViewUpdater mPageItemViewUpdater;

    /**
     * @param scene The scene.
     * @param model The model to be observed by the adapter.
     * @param listener The PageItemViewListener.
     * @param touchConsumedHandler The DesktopTouchConsumedHandler.
     * @param userSettings The UserSettings.
     */
    public DesktopAdapter(Scene scene, DesktopModel model, PageItemViewListener listener,
            DesktopTouchConsumedHandler touchConsumedHandler, UserSettings userSettings) {
        mContext = scene.getContext();
        mScene = scene;
        mModel = model;
        mPageItemViewListener = listener;
        mTouchConsumedHandler = touchConsumedHandler;
        mUserSettings = userSettings;

        mPageItemViewUpdater = new PageItemViewUpdater();
        // Fills the updater's metrics up front, so the very first getItemView already styles views
        // with them.
        updateIconLabelViewValues();
    }

    @Override
    public void onModelChanged() {
        // Changes made while this scene is not the active one are not forwarded, and nothing here
        // queues them for later.
        if (HomeFragment.holdsActiveScene(mScene)) {
            mObservable.notifyContentChanged();
        }
    }

    @Override
    public void onModelOrderChanged() {
        // Nothing to do here
    }

    @Override
    public void onModelItemChanged(Item item) {
        if (HomeFragment.holdsActiveScene(mScene)) {
            // Every model item equal to the changed one gets its own notification, keyed by that
            // item's unique id.
            for (Item i : mModel.getItems()) {
                if (i.equals(item)) {
                    notifyPageItemChanged(i.mUniqueId);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public PageItemView getItemView(int position) {
        // A null model, an out-of-range position or a missing resource each give null instead of a
        // view.
        if (mModel == null || position < 0 || position >= mModel.getCount()) {
            return null;
        }

        ResourceItem resource = mModel.getResource(position);
        Item item = mModel.getItem(position);
        if (resource == null) {
            return null;
        }

        // The new view is styled, has its label visibility set and has its widget touch listener
        // attached before it is returned.
        PageItemView view = createView(item, resource);

        mPageItemViewUpdater.updateIconLabelView(view, resource);

        updateLabelVisibility(view);
        addTouchOnScrollableConsumedListener(view);

        return view;
    }

    @Override
    public void updateItemView(PageItemView view, int position) {
        ResourceItem resource = mModel.getResource(position);
        Item item = mModel.getItem(position);
        if (resource == null) {
            return;
        }

        // Rebinds an existing view to the item now at this position instead of creating a new one.
        PageItemViewFactory.getFactory().updatePageItemView(view, item, resource);
        mPageItemViewUpdater.updateIconLabelView(view, resource);

        updateLabelVisibility(view);
        // The view stays hidden while isItemDropAnimated reports the item, and is shown again by
        // the next rebind after that.
        boolean isDropAnimated = isItemDropAnimated(item);
        view.setVisible(!isDropAnimated);
        addTouchOnScrollableConsumedListener(view);
    }

    private void updateLabelVisibility(PageItemView view) {
        if (view instanceof IconLabelView) {
            GridSizeSetting gridSize = mUserSettings.getGridSize();
            if (gridSize != null) {
                // The second value is used only when the scene is landscape and the grid size
                // setting disallows desktop text labels in landscape; with no grid size setting
                // the view's label visibility is left untouched.
                int labelVisibility = 3;
                if (LayoutUtils.isLandscapeScene(mScene)
                        && !gridSize.allowDesktopTextLabelsInLandscape()) {
                    labelVisibility = 2;
                }
                ((IconLabelView) view).setLabelVisibility(labelVisibility);
            }
        }
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        // Matches by unique id, so a different Item instance for the same entry still counts as
        // picked up.
        return mPickedUpItem != null
                && mPickedUpItem.mUniqueId == item.mUniqueId;
    }

    private PageItemView createView(Item item, ResourceItem resource) {
        PageItemViewFactory factory = PageItemViewFactory.getFactory();
        return factory.createPageItemView(item, resource, mScene, mPageItemViewListener);
    }

    @Override
    public void releaseView(PageItemView view) {
        if (view != null) {
            view.release();
        }
    }

    @Override
    public void getLocation(int position, PageLocation loc) {
        // Copies the page, cell and spans of the item's location into the caller's PageLocation
        // without allocating.
        ItemLocation il = mModel.getItem(position).mLocation;
        loc.page = il.page;
        loc.col = il.grid.col;
        loc.row = il.grid.row;
        loc.colSpan = il.grid.colSpan;
        loc.rowSpan = il.grid.rowSpan;
    }

    @Override
    public int getDefaultPagePosition() {
        // Until the model reports it is loaded, Integer.MAX_VALUE is returned instead of the home
        // page position.
        return mModel.isLoaded() ? mModel.getHomePagePosition() : Integer.MAX_VALUE;
    }

    @Override
    public boolean isPageEmpty(int position) {
        return mModel.isPageEmpty(position);
    }

    @Override
    public boolean containsNonRemovableItems(int page) {
        // Returns true at the first item that is not removable; an empty page gives false.
        List<Item> items = mModel.getItemsOnPage(page);
        for (Item item : items) {
            if (!item.isRemovable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getHomePagePosition() {
        return mModel.getHomePagePosition();
    }

    @Override
    public int getPageCount() {
        return mModel.getPageCount();
    }

    @Override
    public int[] getPagePositions() {
        return mModel.getPagePositions();
    }

    @Override
    public long getItemId(int dataPosition) {
        Item item = mModel.getItem(dataPosition);
        return item.mUniqueId;
    }

    @Override
    public int getIndex(long itemId) {
        // Linear scan over all positions comparing unique ids; -1 when no item has the id.
        for (int i = 0; i < mModel.getCount(); i++) {
            if (getItemId(i) == itemId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getMaximumNumberOfPages() {
        // Fixed page limit, independent of the model's current page count.
        return 20;
    }

    /**
     * Derives icon and label metrics from resources, grid and orientation, and stores them in the
     * shared updater for later styling.
     */
    final void updateIconLabelViewValues() {
        Resources res = mContext.getResources();
        int defaultIconSize = res.getDimensionPixelSize(R.dimen.desktop_icon_image_size);
        int defaultTextSize = res.getDimensionPixelSize(R.dimen.desktop_icon_label_text_size);
        TypedValue valueToReuse = new TypedValue();

        GridData grid = mModel.getGridData();
        GridSizeSetting gridSize = mModel.getGridSizeSetting();
        boolean isLandscapeScene = LayoutUtils.isLandscapeScene(mScene);

        float scaling = mUserSettings.mIconScaling;
        // The calculator's size for this grid and orientation is scaled by the user's factor and
        // rounded, e.g. 96 px at scaling 1.25 gives 120.
        int iconSize = Math.round(DesktopIconLabelViewValueCalculator.getIconSize(grid, gridSize,
                defaultIconSize, false, isLandscapeScene) * scaling);

        int textLineCount;
        // The resource flag picks which line-count resource applies and is also passed to both
        // text-size calculations.
        boolean multiLineModeEnabled = res.getBoolean(R.bool.enable_desktop_multi_line_labels);
        if (multiLineModeEnabled) {
            textLineCount = res.getInteger(R.integer.desktop_multi_line_mode_item_text_lines);
        } else {
            textLineCount = res.getInteger(R.integer.desktop_item_text_lines);
        }

        int maxTextSize = DesktopIconLabelViewValueCalculator.getMaxTextSize(grid, gridSize,
                multiLineModeEnabled, res, isLandscapeScene);
        int textSize = DesktopIconLabelViewValueCalculator.getTextSize(grid, gridSize,
                defaultTextSize, multiLineModeEnabled, res, isLandscapeScene);

        int textColor = ContextCompat.getColor(mContext, R.color.desktop_text_color);
        int textShadowColor = ContextCompat.getColor(mContext,
                R.color.desktop_text_shadow_color);

        // Fetched as a float through TypedValue rather than getDimensionPixelSize, so no pixel
        // conversion or rounding is applied.
        res.getValue(R.dimen.desktop_icon_label_margin, valueToReuse, true);
        float iconLabelMargin = valueToReuse.getFloat();

        mPageItemViewUpdater.setIconLabelViewValues(textLineCount, textSize, maxTextSize,
                textColor, textShadowColor, iconSize, iconLabelMargin);
    }

    private void addTouchOnScrollableConsumedListener(PageItemView view) {
        // Only the two widget view types get the handler; the listener field is overwritten on
        // every create or rebind, and a widget whose inner view is still null is skipped.
        if (view instanceof AppWidgetItemView) {
            AppWidgetItemView awiv = (AppWidgetItemView) view;
            if (awiv.mAppWidgetView != null) {
                awiv.mAppWidgetView.mListener = mTouchConsumedHandler;
            }
        } else if (view instanceof AdvWidgetItemView) {
            AdvWidgetItemView awiv = (AdvWidgetItemView) view;
            if (awiv.mAdvWidgetComponent != null) {
                awiv.mAdvWidgetComponent.mListener = mTouchConsumedHandler;
            }
        }
    }
}
