package com.velnenor.home.folder;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.grid.CellSize;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.apptray.AppTrayIconLabelViewValueCalculator;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.desktop.DesktopIconLabelViewValueCalculator;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles everything related to opening and closing the folder view.
 */
public final class FolderOpener {

    /**
     * Listener interface for open folder state changes.
     */
    public interface OpenFolderListener {

        /**
         * Called when a folder is opened
         */
        void onFolderOpen();

        /**
         * Called when a folder is closed
         *
         * @param animate True if the folder should be closed with animation.
         */
        void onFolderClosed(boolean animate);

        /**
         * Called when a folder item is long pressed.
         *
         * @param item The item that was long pressed.
         */
        void onFolderItemLongPressed(Item item);

        /**
         * Called when an item has been successfully uninstalled.
         *
         * @param item The item that was uninstalled.
         */
        void onUninstall(Item item);

        /**
         * Empty implementation of interface methods.
         */
        class Adapter implements OpenFolderListener {

            @Override
            public void onFolderOpen() {
            }

            @Override
            public void onFolderClosed(boolean animate) {
            }

            @Override
            public void onFolderItemLongPressed(Item item) {
            }

            @Override
            public void onUninstall(Item item) {
            }
        }
    }

    /**
     * True if the folder is opened.
     */
    public boolean mIsOpen = false;

    /**
     * The presenter for opening and closing the folder.
     */
    public OpenFolderPresenter mPresenter;

    /**
     * The model for the folder.
     */
    public OpenFolderModel mModel;

    /**
     * The view for the folder.
     */
    public OpenFolderView mView;

    /**
     * The view to dismiss the folder.
     */
    public OpenFolderBackgroundView mBgView;

    /**
     * The adapter for the folder.
     */
    public OpenFolderAdapter mAdapter;

    /**
     * The listener for presenter updates.
     */
    public final OpenFolderPresenter.OpenFolderPresenterListener mListener;

    /**
     * The scene.
     */
    final Scene mScene;

    /**
     * All observers of the folder events.
     */
    public final List<OpenFolderListener> mListeners;

    /**
     * Creates an instance of this class, sets up the views and
     * all other required objects.
     *
     * @param scene The scene to which the views will be attached.
     * @param statisticsManager The statistics manager.
     * @param fragmentHandler The fragment handler.
     */
    public FolderOpener(Scene scene, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, DialogHandler dialogHandler,
            TransferHandler transferHandler, KeyboardFocusManager keyboardFocusManager,
            ItemCreator itemCreator, UserSettings userSettings, FragmentHandler fragmentHandler,
            AppContextMenuManager appContextMenuManager) {
        mScene = scene;
        mListeners = new ArrayList<OpenFolderListener>();

        mModel = new OpenFolderModel(scene.getContext(), storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);

        mPresenter = new OpenFolderPresenter(mScene, mModel, statisticsManager, dialogHandler,
                transferHandler, fragmentHandler, appContextMenuManager);

        mAdapter = new OpenFolderAdapter(mScene, mModel, mPresenter, userSettings);
        // Move the presenter's data observer registration to the new adapter
        if (mPresenter.mAdapter != null) {
            mPresenter.mAdapter.unregisterFolderDataObserver(mPresenter);
        }
        if (mAdapter != null) {
            mAdapter.registerFolderDataObserver(mPresenter);
        }
        mPresenter.mAdapter = mAdapter;

        mBgView = new OpenFolderBackgroundView(mScene) {
            @Override
            public void onClick(float x, float y) {
                super.onClick(x, y);
                // A tap on the background outside the folder always closes it with animation.
                FolderOpener.this.close(true);
            }
        };
        LayoutUtils.enable3dDrawing(mBgView);

        mView = new OpenFolderView(mScene, keyboardFocusManager);

        if (mView != null) {
            mPresenter.mView = mView;
            mView.mListener = mPresenter.mOpenFolderViewListener;
            // The view found by this id carries the presenter's drop target as a property, so
            // drops on the open folder reach the presenter.
            mPresenter.mDropTargetView = mPresenter.mView.findById(R.id.open_folder);
            mPresenter.mDropTargetView.setProperty("DropTarget.DropTarget", mPresenter.mDropTarget);
        }

        mListener = new OpenFolderPresenter.OpenFolderPresenterListener() {
            @Override
            public void onClose(boolean animate) {
                // Avoid running this code twice in some edge cases.
                if (!mIsOpen) {
                    return;
                }

                mIsOpen = false;
                // Notify all listeners
                for (OpenFolderListener listener : new ArrayList<OpenFolderListener>(mListeners)) {
                    listener.onFolderClosed(animate);
                }
                // Views are detached and the model unloaded only after listeners are notified, so
                // listeners still see the loaded folder.
                mView.removeFromScene();
                mBgView.removeFromScene();
                mModel.unload();
                mScene.invalidate();
            }

            @Override
            public void onUninstall(Item item) {
                // Iterates the live list, so a listener must not add or remove listeners from
                // inside onUninstall.
                for (OpenFolderListener listener : mListeners) {
                    listener.onUninstall(item);
                }
            }

            @Override
            public void onFolderItemDragged(Item item) {
                // A drag of a folder item reaches listeners as onFolderItemLongPressed.
                for (OpenFolderListener listener : mListeners) {
                    listener.onFolderItemLongPressed(item);
                }
            }

            @Override
            public void onFolderItemDropped() {
                // Drops are not forwarded to the listeners.
                for (OpenFolderListener listener : mListeners) {
                }
            }
        };

        // Registering with the presenter is what lets a presenter-driven close run the teardown in
        // onClose.
        mPresenter.mListeners.add(mListener);
    }


    /**
     * Opens the folder.
     *
     * @param view The view for the {@link com.velnenor.home.data.FolderItem} to open.
     * @param modes The modes to use when the folder opens.
     * @param grid The grid of the folder.
     * @param origin Where the folder is opened from.
     * @param addItemListener A listener for add item requests that the user may have made to the folder.
     */
    public void open(FolderItemView view, int modes, Grid grid, String origin, AddItemListener addItemListener) {
        // Opening an already open folder, or a null view, does nothing.
        if (mIsOpen || view == null) {
            return;
        }
        // While the presenter is in a transfer, the call is ignored with no notification.
        if (!mPresenter.isInTransfer()) {
            updateConfiguration(grid, origin);
            mPresenter.mAddItemListener = addItemListener;
            // Throws ClassCastException if the view's item is not a FolderItem.
            mModel.load((FolderItem) view.mItem);
            List<Item> items = mModel.getItems();
            mAdapter.mFolderItems.clear();
            mAdapter.mFolderItems.addAll(items);
            // Reset to -1 so drag positions from a previous opening do not carry over.
            mAdapter.mHolePosition = -1;
            mAdapter.mOriginalPosition = -1;
            // The folder view is a child of the background view, so removing the background on
            // close also detaches the folder from the layer.
            mScene.findById(R.id.open_folder_layer).addChild(mBgView);
            mBgView.setSizeTo(mScene);
            mBgView.addChild(mView);
            mView.setAdapter(mAdapter);
            // The presenter keeps its own open flag, so the open animation and the accessibility
            // announcement happen only when the presenter was closed.
            if (!mPresenter.mIsOpen) {
                mPresenter.mModes = modes;
                mPresenter.mView.open(view);
                mPresenter.mIsOpen = true;
                Accessibility accessibility = mPresenter.mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mPresenter.mContext.getString(R.string.home_accessibility_folder_opened));
                }
            }
            // Set before notifying, so listeners that query this opener see it as open.
            mIsOpen = true;
            // Notify all listeners
            for (OpenFolderListener listener : new ArrayList<OpenFolderListener>(mListeners)) {
                listener.onFolderOpen();
            }
        }
    }

    /**
     * Updates the colors and sizes used in the open folder view.
     *
     * @param configuration The grid of the folder.
     * @param origin Where the open folder was started from.
     */
    public void updateConfiguration(Grid configuration, String origin) {
        // Without an adapter or view there is nothing to size, so the grid is not stored either.
        if (mAdapter == null || mView == null) {
            return;
        }

        mAdapter.mGrid = configuration;
        Resources res = mAdapter.mContext.getResources();
        TypedValue outValue = new TypedValue();

        int textMaxLines = res.getInteger(R.integer.open_folder_item_text_lines);
        GridSizeSetting gridSize = mAdapter.mUserSettings.getGridSize();
        boolean isLandscape = LayoutUtils.isLandscapeScene(mAdapter.mScene);
        int iconSize;
        int textSize;
        int maxTextSize;
        float iconLabelMargin;

        // Any origin other than "apptray" uses desktop sizing. A null origin throws
        // NullPointerException here.
        if (origin.equals("apptray")) {
            int iconSizePx = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size);
            int textSizePx = res.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size);
            iconSize = Math.round(AppTrayIconLabelViewValueCalculator.getIconSize(configuration,
                    gridSize, iconSizePx, isLandscape) * mAdapter.mUserSettings.mIconScaling);
            textSize = AppTrayIconLabelViewValueCalculator.getTextSize(configuration, gridSize,
                    textSizePx, res, isLandscape);
            maxTextSize = AppTrayIconLabelViewValueCalculator.getMaxTextSize(configuration, gridSize,
                    res, isLandscape);
            res.getValue(R.dimen.apptray_icon_label_margin, outValue, true);
            iconLabelMargin = outValue.getFloat();
        } else {
            GridData gridData = mAdapter.mUserSettings.mDesktopGridData;
            int iconSizePx = res.getDimensionPixelSize(R.dimen.desktop_icon_image_size);
            int textSizePx = res.getDimensionPixelSize(R.dimen.desktop_icon_label_text_size);
            iconSize = Math.round(DesktopIconLabelViewValueCalculator.getIconSize(gridData, gridSize,
                    iconSizePx, true, isLandscape) * mAdapter.mUserSettings.mIconScaling);
            // Desktop text sizing depends on whether labels may span more than one line.
            boolean showTwoRowsOrColumns = textMaxLines > 1;
            textSize = DesktopIconLabelViewValueCalculator.getTextSize(gridData, gridSize,
                    textSizePx, showTwoRowsOrColumns, res, isLandscape);
            maxTextSize = DesktopIconLabelViewValueCalculator.getMaxTextSize(gridData, gridSize,
                    showTwoRowsOrColumns, res, isLandscape);
            res.getValue(R.dimen.desktop_icon_label_margin, outValue, true);
            iconLabelMargin = outValue.getFloat();
        }

        int iconLabelTextColor = ContextCompat.getColor(mAdapter.mContext, R.color.open_folder_item_text_color);
        mAdapter.mPageItemViewUpdater.setIconLabelViewValues(
                textMaxLines, textSize, maxTextSize, iconLabelTextColor, 0, iconSize, iconLabelMargin);

        // The cell size is computed from the values the updater holds, so this must follow
        // setIconLabelViewValues.
        PageItemViewUpdater updater = mAdapter.mPageItemViewUpdater;
        float cellIconSize = updater.mIconSize;
        // Cell is the icon with label plus padding around it
        CellSize cellSize = new CellSize((int) (1.2f * cellIconSize),
                (int) ((cellIconSize + updater.mIconLabelMargin
                        + updater.mTextSize * 1.3 * updater.mTextLines) * 1.1f));
        // Example: icon 100, margin 4, text size 10 and 2 lines give width (int)(1.2 * 100) = 120
        // and height (int)((100 + 4 + 10 * 1.3 * 2) * 1.1) = 143.
        mView.mGridView.updateConfiguration(cellSize);
    }

    /**
     * Closes the opened folder.
     *
     * @param animate True if we should animate the closing.
     */
    public void close(boolean animate) {
        // Only delegates to the presenter. State reset, listener notification and view removal
        // happen in mListener.onClose.
        if (mIsOpen) {
            mPresenter.close(animate);
        }
    }

    /**
     * Adds a listener.
     *
     * @param listener The listener to add.
     */
    public void addOpenFolderListener(OpenFolderListener listener) {
        // Null is ignored. The same listener can be added twice and is then notified twice.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener The listener to remove.
     */
    public void removeOpenFolderListener(OpenFolderListener listener) {
        if (listener != null) {
            // Removes only one occurrence of a listener added more than once.
            mListeners.remove(listener);
        }
    }

    /**
     * Used to get a mode for a given origin (where the folder will be opened)
     *
     * @param origin A string representing the origin.
     * @return A mode defined in the class {@link OpenFolderPresenter}
     */
    public static int getOpenFolderNormalMode(String origin) {
        // A null origin throws NullPointerException from the switch. Any unlisted origin throws
        // IllegalArgumentException.
        switch (origin) {
            case "desktop":
            case "stage":
                return 1;
            case "apptray":
                return 5;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Shows the dialog to rename a folder.
     *
     * @param view The folder to rename.
     */
    public void showRenameFolderDialog(FolderItemView view) {
        // Renaming is only offered for a closed folder with no transfer in progress.
        if (!mIsOpen && view != null && !mPresenter.isInTransfer()) {
            if (!mModel.isLoaded()) {
                // When no folder is loaded, the closed folder item is kept on the model so the
                // rename has a target.
                mModel.mClosedFolderItem = (FolderItem) view.mItem;
            }
            DialogFactory.showDialog(DialogFactory.Action.FOLDER_NAME.mDialogTag,
                    FolderNameDialogFragment.newInstance(DialogFactory.Action.FOLDER_NAME.mDialogActionCode,
                            view.getName()));
        }
    }

    /**
     * Handles the back button press.
     * @return True if back button press was handled.
     */
    public boolean onBackButtonPressed() {
        // Captured before close(true), because closing may clear mIsOpen.
        boolean handled = mIsOpen;
        if (mIsOpen) {
            close(true);
        }
        return handled;
    }

    /**
     * Should be called when a transfer drop animation for a folder item is finished.
     */
    public void onTransferDropAnimationFinished() {
        if (mIsOpen) {
            Item dropAnimatedItem = mAdapter.mDropAnimatedItem;
            if (dropAnimatedItem != null) {
                // Cleared before the change notification, so a repeated call does nothing.
                mAdapter.mDropAnimatedItem = null;
                mAdapter.onModelItemChanged(dropAnimatedItem);
            }
        }
    }

}
