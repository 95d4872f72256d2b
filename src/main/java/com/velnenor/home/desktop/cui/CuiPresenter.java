/*
 * Runs a stack of menus, each a grid view added to mLayer and paired with the model that fills it;
 * the menus offer widgets, shortcuts, wallpapers, grid sizes, transitions, themes and settings.
 * GridItemEventListener receives item clicks, which push another menu through addMenuAtTop, start
 * a widget, shortcut or wallpaper flow, or change an apply view's highlight, with results sent out
 * through CuiCallbackHandler. Long presses turn items into transferables for the TransferHandler,
 * and TransferDragSource tracks and announces completed drops. Pushing and popping share the open
 * and close animations, which disable scene touch until handleOpenGridViewAnimationFinished or a
 * close listener enables it again. The wallpaper menu can instead be revealed by the zoom
 * callbacks, which key on mCurrentCuiZoomType. Closing goes through
 * showExitDialogOrHandleCloseAction, which may hand off to a dialog that reports back through
 * onDialogActionPerformed.
 */
package com.velnenor.home.desktop.cui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.cui.CuiGridAdapter;
import com.velnenor.home.cui.CuiGridApplyView;
import com.velnenor.home.cui.CuiGridButton;
import com.velnenor.home.cui.CuiGridGridSizeModel;
import com.velnenor.home.cui.CuiGridHighlightItem;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.cui.CuiGridModel;
import com.velnenor.home.cui.CuiGridShortcutModel;
import com.velnenor.home.cui.CuiGridTransitionModel;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.cui.CuiGridViewFactory;
import com.velnenor.home.cui.CuiGridWallpaperItem;
import com.velnenor.home.cui.CuiGridWallpaperModel;
import com.velnenor.home.cui.CuiGridWallpaperView;
import com.velnenor.home.cui.CuiGridWidgetFirstLevelModel;
import com.velnenor.home.cui.CuiGridWidgetGroupItem;
import com.velnenor.home.cui.CuiGridWidgetLeafItem;
import com.velnenor.home.cui.CuiGridWidgetSecondLevelModel;
import com.velnenor.home.cui.CuiWallpaperInfo;
import com.velnenor.home.cui.CuiWidgetLoadHelper;
import com.velnenor.home.cui.HeaderView;
import com.velnenor.home.cui.WallpaperProvider;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The dialog callback serves the two dialog actions registered in the constructor. The zoom
 * callbacks act only when a loaded wallpaper menu is at the top of the stack and the zoom carries
 * flag 32.
 */
public final class CuiPresenter implements DialogActionResultHandler.DialogActionListener, DesktopView.ZoomListener {
    /**
     * Set to true when a third-party wallpaper setter is launched from the wallpaper menu (item
     * type 13). This class never sets it back to false.
     */
    public boolean m3rdPartyWallpaperSetterStarted;
    ComponentAnimation mCloseAnimation;
    public final Context mContext;
    /**
     * 0 when no zoom is involved. 2 after the wallpaper entry was clicked, so the wallpaper menu
     * pushed next waits hidden for a zoom. 1 while a zoom with flag 32 is running. It is reset to
     * 0 on every pop and when a flagged zoom finishes.
     */
    int mCurrentCuiZoomType = 0;
    public GridData mDesktopGridData;
    /**
     * The grid heights come from dimension resources plus a system inset, set in
     * readConfiguration. The small height is used only for the main menu, the wallpaper height for
     * menu type 4, and the large height for the other menus and for a large main menu.
     */
    private float mGridViewHeightLarge = 0.0f;
    /**
     * The header icon size is read only when headers are enabled. Otherwise it stays 0 and no
     * header is ever built.
     */
    private int mGridHeaderIconHeight = 0;
    private int mGridHeaderIconWidth = 0;
    private float mGridViewHeightSmall = 0.0f;
    private float mGridViewHeightWallpaper = 0.0f;
    private boolean mHasHorizontalMenuInLandscape;
    public boolean mHasLargeMainMenu;
    ComponentAnimation mHideAnimation;
    public final PackageHandler mPackageHandler;
    ComponentAnimation mOpenAnimation;
    public final Scene mScene;
    public ComponentAnimation mShowAnimation;
    public final Handler mMainThreadHandler;
    public boolean mIsPortrait;
    private final UserSettings mUserSettings;
    public final CuiCallbackHandler mCuiCallbackHandler;
    public final TransferHandler mTransferHandler;
    final IntentHandler mIntentHandler;
    public final KeyboardFocusManager mKeyboardFocusManager;
    final ShortcutManager mShortcutManager;
    final String mDesktopPageViewName;
    /**
     * Open menus, with the visible one on top. Each entry pairs a grid view that has been added to
     * mLayer with its model. Before a push, the current top records which component was focused,
     * and a pop restores that focus.
     */
    public final Stack<CuiMenu> mMenuStack = new Stack();
    final Component mLayer;
    /**
     * Stays at 200 ms until readConfiguration replaces it with the resource value. It is the
     * length of the main-menu slide-in and the zoom-less hide and show slides, and half of it is
     * used for the swap and pop fades.
     */
    public long mCuiOpenGridViewTransitionDuration = 200;
    private boolean mShowGridHeader = false;
    /**
     * Each listener hears onLongPressItem only after a long press has actually started a transfer.
     */
    public final List<CuiPresenterListener> mListeners = new ArrayList();
    /**
     * A single drag source is shared by every transfer started from these menus, so all completed
     * drops end up in TransferDragSource.
     */
    final DragSource mDragSource = new TransferDragSource();
    private final CuiGridItemView.CuiGridItemEventListener mGridItemEventListener = new GridItemEventListener();
    private final HeaderView.CuiHeaderViewEventListener mGridHeaderEventListener = new GridHeaderEventListener();
    private final CuiGridButton.CuiGridButtonListener mCuiGridButtonListener = new GridButtonListener();
    final ShortcutManager.OnShortcutCreatedListener mOnShortcutEventListener = new ShortcutCreatedListener();
    /**
     * Screen density, used to turn the 8 dp margin of a widget drag preview into pixels.
     */
    final float mDensity;
    /**
     * Non-null only below Oreo, where the constructor creates and registers it.
     */
    public SkinChangeReceiver mSkinChangeReceiver;

    /**
     * The drag source for items dragged out of a menu onto the desktop. Each completed drop that
     * carries a grid item is announced, and widget and shortcut drops are also tracked.
     */
    class TransferDragSource implements DragSource {
        TransferDragSource() {
        }

        /**
         * Returning null gives a cancelled transfer no location to return the item to.
         */
        public final DropLocation onTransferCanceled(Transferable transferable) {
            return null;
        }

        /**
         * The cast holds because long press only ever starts transfers with a CuiTransferable.
         * When the grid item is null, everything is skipped, including the spoken announcement.
         */
        public final void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            CuiGridItem cuiGridItem = ((CuiTransferable) transferable).mGridItem;
            Item item;
            if (cuiGridItem != null) {
                item = cuiGridItem.mItem;
                int gridItemType = cuiGridItem.mGridItemType;
                // Type 8 is a widget leaf and type 10 a shortcut. Only these two are tracked, and
                // only when the item has the expected class, but every branch makes the
                // announcement.
                if (gridItemType == 8) {
                    if (item != null && (item instanceof CuiGridWidgetLeafItem)) {
                        GaTracking.sendEvent("CUI", "WidgetAddedByDrag", GaTracking.getTrackingName(item), 0);
                    }
                    announceItemAddedToDesktop();
                } else if (gridItemType == 10) {
                    item = cuiGridItem.mItem;
                    if (item instanceof ShortcutItem) {
                        GaTracking.sendEvent("CUI", "ShortcutAddedByDrag", GaTracking.getTrackingName(item), 0);
                    }
                    announceItemAddedToDesktop();
                } else {
                    announceItemAddedToDesktop();
                }
            }
        }

        private void announceItemAddedToDesktop() {
            // The added-to-home-screen string is spoken only while scene accessibility is enabled;
            // otherwise nothing is sent.
            Accessibility accessibility = CuiPresenter.this.mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(16384, CuiPresenter.this.mContext.getString(R.string.home_accessibility_added_to_home_screen));
            }
        }
    }

    /**
     * Turns presses on grid items into drags, new menus, widget and shortcut additions, wallpaper
     * actions and highlight changes.
     */
    class GridItemEventListener implements CuiGridItemView.CuiGridItemEventListener {
        GridItemEventListener() {
        }

        /**
         * Builds a transferable for the pressed item and starts a drag. Item types other than 8,
         * 10 and 14 create no transferable and start nothing. The z coordinate for the transfer
         * comes from the callback handler.
         */
        public final void onGridItemLongPressed(CuiGridItemView cuiGridItemView) {
            CuiPresenter cuiPresenter = CuiPresenter.this;
            CuiGridItem cuiGridItem = cuiGridItemView.getCuiGridItem();
            Item item = cuiGridItem.mItem;
            int rowSpan = cuiGridItem.mRowSpan;
            int colSpan = cuiGridItem.mColSpan;
            float zTransferCoordinate = cuiPresenter.mCuiCallbackHandler.getZTransferCoordinate();
            Item widgetItem;
            CuiTransferable cuiTransferable;
            Bitmap scaledBitmap;
            int round;
            Bitmap widgetPreviewBitmap;
            switch (cuiGridItem.mGridItemType) {
                case 8:
                    CuiGridWidgetLeafItem cuiGridWidgetLeafItem = (CuiGridWidgetLeafItem) item;
                    // An 8 dp margin in pixels, subtracted from the widget's span size on the
                    // desktop grid. For example, with density 3, cell width 200 and colSpan 2, the
                    // margin is 24 and the preview is 2 * 200 - 24 = 376 px wide.
                    round = Math.round(8.0f * cuiPresenter.mDensity);
                    widgetPreviewBitmap = CuiWidgetLoadHelper.getWidgetPreviewBitmap(cuiPresenter.mContext, cuiPresenter.mContext.getPackageManager(), (cuiPresenter.mDesktopGridData.getCellWidth(cuiPresenter.mContext) * colSpan) - round, (cuiPresenter.mDesktopGridData.getCellHeight(cuiPresenter.mContext) * rowSpan) - round, cuiGridWidgetLeafItem, cuiPresenter.mPackageHandler.mMainUser);
                    // A leaf of widget type 1 becomes a WidgetItem with id 0 and the leaf's user.
                    // Any other widget type becomes an AdvWidgetItem with a new random UUID.
                    if (cuiGridWidgetLeafItem.mWidgetType == 1) {
                        widgetItem = new WidgetItem(0, item.getPackageName(), item.getClassName(), cuiGridWidgetLeafItem.mUser);
                    } else {
                        widgetItem = new AdvWidgetItem(item.getPackageName(), item.getClassName(), UUID.randomUUID());
                    }
                    cuiTransferable = new CuiTransferable(cuiGridItemView, widgetItem, widgetPreviewBitmap, true, rowSpan, colSpan, cuiGridItem, zTransferCoordinate);
                    break;
                case 10:
                    // The shortcut is dragged as a new CuiShortcutItem built from the grid's item,
                    // together with the item view's current icon bitmap.
                    CuiShortcutItem cuiShortcutItem = new CuiShortcutItem((CuiShortcutItem) item);
                    cuiTransferable = new CuiTransferable(cuiGridItemView, cuiShortcutItem, cuiGridItemView.getIcon().getBitmap(), true, rowSpan, colSpan, cuiGridItem, zTransferCoordinate);
                    break;
                case 14:
                    Image icon = cuiGridItemView.getIcon();
                    // A wallpaper thumbnail is dragged with no item, using its icon scaled to
                    // twice the width and height and passing false where the widget and shortcut
                    // cases pass true. If the icon has no bitmap, the case falls through to
                    // default and no drag starts.
                    if (icon.getBitmap() != null) {
                        scaledBitmap = Bitmap.createScaledBitmap(icon.getBitmap(), (int) (((float) icon.getBitmap().getWidth()) * 2.0f), (int) (((float) icon.getBitmap().getHeight()) * 2.0f), true);
                        cuiTransferable = new CuiTransferable(cuiGridItemView, null, scaledBitmap, false, rowSpan, colSpan, cuiGridItem, zTransferCoordinate);
                        break;
                    }
                default:
                    cuiTransferable = null;
                    break;
            }
            // No transfer is started and no listener is called when the item type was not handled.
            if (cuiTransferable != null) {
                cuiPresenter.mTransferHandler.startTransfer(cuiPresenter.mDragSource, 16, cuiTransferable);
                for (CuiPresenterListener listener : cuiPresenter.mListeners) {
                    listener.onLongPressItem();
                }
            }
        }

        /**
         * Dispatches on the item type. Entry items push a submenu or launch themes or settings.
         * Widget and shortcut leaves add an item to the desktop. Wallpaper items set or pick a
         * wallpaper. Highlight items change the selection of the apply view on top.
         */
        public final void onGridItemClicked(CuiGridItem cuiGridItem) {
            // The zoom type is cleared on every click and set to 2 only for the wallpaper entry
            // (type 2). This makes the wallpaper menu it pushes take the zoom-driven open path in
            // addMenuAtTop.
            int zoomType = 0;
            CuiPresenter.this.mCurrentCuiZoomType = 0;
            if (cuiGridItem.mGridItemType == 2) {
                zoomType = 2;
            }
            CuiPresenter.this.mCurrentCuiZoomType = zoomType;
            Item item;
            switch (cuiGridItem.mGridItemType) {
                case 1:
                    // In safe mode, widgets are refused with a toast and no menu is pushed or
                    // tracked.
                    if (CuiPresenter.this.mPackageHandler.mIsSafeMode) {
                        Toast.makeText(CuiPresenter.this.mContext, R.string.home_widgets_disabled_in_safe_mode, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    CuiPresenter.this.addMenuAtTop(2, new CuiGridWidgetFirstLevelModel(CuiPresenter.this.mContext, CuiPresenter.this.mPackageHandler, CuiPresenter.this.mDesktopGridData));
                    GaTracking.sendEvent("CUI", "ItemClicked", "Widgets", 0);
                    return;
                case 2:
                    CuiPresenter.this.addMenuAtTop(4, new CuiGridWallpaperModel(CuiPresenter.this.mContext, CuiPresenter.this.mPackageHandler));
                    GaTracking.sendEvent("CUI", "ItemClicked", "Wallpapers", 0);
                    return;
                case 3:
                    CuiPresenter.this.mIntentHandler.launchActivity(ThemeUtils.THEME_PICKER_INTENT);
                    GaTracking.sendEvent("CUI", "ItemClicked", "Themes", 0);
                    return;
                case 4:
                    HomeSettingsActivity.showHomeSettings(CuiPresenter.this.mContext, CuiPresenter.this.mIntentHandler);
                    GaTracking.sendEvent("CUI", "ItemClicked", "Settings", 0);
                    return;
                case 5:
                    // The grid-size and transition menus open with the current setting highlighted
                    // (from getInitialHighlightId) and the apply button disabled at first.
                    CuiPresenter.this.addMenuAtTop(5, new CuiGridGridSizeModel(CuiPresenter.this.mContext, CuiPresenter.this.mPackageHandler), true, true, CuiPresenter.this.getInitialHighlightId(5), false);
                    GaTracking.sendEvent("CUI", "ItemClicked", "Grid", 0);
                    return;
                case 6:
                    CuiPresenter.this.addMenuAtTop(6, new CuiGridTransitionModel(CuiPresenter.this.mContext, CuiPresenter.this.mPackageHandler), true, true, CuiPresenter.this.getInitialHighlightId(6), false);
                    GaTracking.sendEvent("CUI", "ItemClicked", "Transitions", 0);
                    return;
                case 7:
                    item = cuiGridItem.mItem;
                    // A widget group opens its second-level list as another type 2 menu, so its
                    // header title is the group's label. Any other item does nothing.
                    if (item instanceof CuiGridWidgetGroupItem) {
                        CuiGridWidgetGroupItem cuiGridWidgetGroupItem = (CuiGridWidgetGroupItem) item;
                        CuiPresenter.this.addMenuAtTop(2, new CuiGridWidgetSecondLevelModel(CuiPresenter.this.mContext, cuiGridWidgetGroupItem, CuiPresenter.this.mPackageHandler, CuiPresenter.this.mDesktopGridData));
                        return;
                    }
                    return;
                case 8:
                    item = cuiGridItem.mItem;
                    if (item instanceof CuiGridWidgetLeafItem) {
                        final CuiGridWidgetLeafItem cuiGridWidgetLeafItem = (CuiGridWidgetLeafItem) item;
                        // Widget type 2 is loaded asynchronously by the advanced widget manager,
                        // and the listener's results arrive through the main-thread handler.
                        if (cuiGridWidgetLeafItem.mWidgetType == 2) {
                            final String packageName = cuiGridWidgetLeafItem.mPackageName;
                            final String className = cuiGridWidgetLeafItem.mClassName;
                            final int spanX = cuiGridWidgetLeafItem.mSpanX;
                            final int spanY = cuiGridWidgetLeafItem.mSpanY;
                            final HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
                            // With no manager nothing is loaded, but the click is still tracked
                            // after this block.
                            if (homeAdvWidgetManager != null) {
                                try {
                                    HomeAdvWidgetManager.OnLoadListener onLoadListener = new HomeAdvWidgetManager.OnLoadListener() {
                                        public final void onAdvWidgetLoaded(HomeAdvWidget homeAdvWidget) {
                                            AdvWidgetItem advWidgetItem = new AdvWidgetItem(homeAdvWidget.getPackageName(), homeAdvWidget.getClassName(), homeAdvWidget.mId);
                                            advWidgetItem.setPageViewName(CuiPresenter.this.mDesktopPageViewName);
                                            // When the callback returns false the widget was not
                                            // placed, so the instance just loaded is removed from
                                            // the manager.
                                            if (!CuiPresenter.this.mCuiCallbackHandler.onItemClicked(advWidgetItem, spanX, spanY)) {
                                                homeAdvWidgetManager.removeWidget(advWidgetItem.mAdvWidgetId);
                                            }
                                        }

                                        public final void onAdvWidgetLoadingFailed() {
                                            Toast.makeText(CuiPresenter.this.mContext, CuiPresenter.this.mContext.getString(R.string.home_error_adding_widget), Toast.LENGTH_LONG).show();
                                        }

                                        public final void onAdvWidgetLoadingFailedSilent() {
                                        }
                                    };
                                    UUID randomUUID = UUID.randomUUID();
                                    CuiPresenter cuiPresenter = CuiPresenter.this;
                                    homeAdvWidgetManager.loadWidgetAsync(packageName, className, randomUUID, onLoadListener, cuiPresenter.mMainThreadHandler);
                                } catch (IllegalArgumentException e) {
                                    Toast.makeText(CuiPresenter.this.mContext, CuiPresenter.this.mContext.getString(R.string.home_error_adding_widget), Toast.LENGTH_LONG).show();
                                    AdvWidgetExceptionHandler.logAndTrackException(CuiPresenter.this.mContext, packageName, className, "Failed to add advanced widget item", e);
                                }
                            }
                        } else if (cuiGridWidgetLeafItem.mWidgetType == 1) {
                            // Widget type 1 is registered asynchronously with the app widget
                            // manager. The callback builds the WidgetItem with the id that was
                            // granted and this leaf's user.
                            final String packageName = cuiGridWidgetLeafItem.mPackageName;
                            final String className = cuiGridWidgetLeafItem.mClassName;
                            final UserHandle userHandle = cuiGridWidgetLeafItem.mUser;
                            int spanX = cuiGridWidgetLeafItem.mSpanX;
                            int spanY = cuiGridWidgetLeafItem.mSpanY;
                            final HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                            if (homeAppWidgetManager != null) {
                                HomeAppWidgetManager.AppWidgetRegisteredCallback registeredCallback = new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                                    public final void onAppWidgetRegistered(ComponentName componentName, int appWidgetId) {
                                        WidgetItem widgetItem = new WidgetItem(appWidgetId, packageName, className, userHandle);
                                        widgetItem.setPageViewName(CuiPresenter.this.mDesktopPageViewName);
                                        // When the callback returns false the new widget id is
                                        // released again, so nothing stays registered for a widget
                                        // that was not placed.
                                        if (!CuiPresenter.this.mCuiCallbackHandler.onItemClicked(widgetItem, cuiGridWidgetLeafItem.mSpanX, cuiGridWidgetLeafItem.mSpanY)) {
                                            homeAppWidgetManager.removeAppWidget(widgetItem.mAppWidgetId);
                                        }
                                    }

                                    public final void onAppWidgetRegistrationFailed(boolean silent) {
                                        // Silent failures show no toast.
                                        if (!silent) {
                                            Toast.makeText(CuiPresenter.this.mContext, R.string.home_error_loading_widget, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                };
                                homeAppWidgetManager.registerAppWidgetAsync(packageName, className, userHandle, registeredCallback, CuiPresenter.this.mMainThreadHandler, spanX, spanY);
                            }
                        } else {
                            // Widget types other than 1 and 2 return without loading anything or
                            // tracking.
                            return;
                        }
                        // Reached for widget types 1 and 2, including when the matching manager
                        // was null.
                        GaTracking.sendEvent("CUI", "WidgetAddedByClick", GaTracking.getTrackingName(cuiGridItem.mItem), 0);
                        return;
                    }
                    return;
                case 9:
                case 18:
                    // Types 9 and 18 both open the shortcuts menu.
                    CuiPresenter.this.addMenuAtTop(3, new CuiGridShortcutModel(CuiPresenter.this.mContext, CuiPresenter.this.mPackageHandler));
                    GaTracking.sendEvent("CUI", "ItemClicked", "Shortcuts", 0);
                    return;
                case 10:
                    item = cuiGridItem.mItem;
                    if (item != null && (item instanceof CuiShortcutItem)) {
                        CuiShortcutItem cuiShortcutItem = (CuiShortcutItem) item;
                        // The shortcut manager runs the shortcut-creation flow. On success,
                        // ShortcutCreatedListener hands the created shortcut to onItemClicked; on
                        // failure nothing happens.
                        CuiPresenter.this.mShortcutManager.launchCreateShortcutIntent(cuiShortcutItem, CuiPresenter.this.mOnShortcutEventListener, CuiPresenter.this.mMainThreadHandler);
                        GaTracking.sendEvent("CUI", "ShortcutAddedByClick", GaTracking.getTrackingName(cuiShortcutItem), 0);
                        return;
                    }
                    return;
                case 11:
                    CuiGridView gridViewAtTopOfMenuStack = CuiPresenter.this.getGridViewAtTopOfMenuStack();
                    // This acts only when the top view is an apply view and the item carries a
                    // highlight id. Picking the size that is already highlighted does nothing. A
                    // new id is highlighted and passed to the callback as a GridSizeSetting index.
                    if ((gridViewAtTopOfMenuStack instanceof CuiGridApplyView) && (cuiGridItem instanceof CuiGridHighlightItem)) {
                        int gridSizeHighlightId = ((CuiGridHighlightItem) cuiGridItem).mHighlightId;
                        CuiGridApplyView cuiGridApplyView = (CuiGridApplyView) gridViewAtTopOfMenuStack;
                        if (cuiGridApplyView.mHighlightedItemId != gridSizeHighlightId) {
                            cuiGridApplyView.setHighlightedGridItemId(gridSizeHighlightId);
                            GridSizeSetting fromIndex = GridSizeSetting.fromIndex(gridSizeHighlightId);
                            CuiPresenter.this.mCuiCallbackHandler.onGridSizeClicked(fromIndex);
                            return;
                        }
                        return;
                    }
                    return;
                case 12:
                    CuiMenu cuiMenu = null;
                    if (!CuiPresenter.this.mMenuStack.isEmpty()) {
                        cuiMenu = (CuiMenu) CuiPresenter.this.mMenuStack.peek();
                    }
                    if (cuiMenu != null && (cuiMenu.view instanceof CuiGridApplyView) && (cuiGridItem instanceof CuiGridHighlightItem)) {
                        int transitionHighlightId = ((CuiGridHighlightItem) cuiGridItem).mHighlightId;
                        ((CuiGridApplyView) cuiMenu.view).setHighlightedGridItemId(transitionHighlightId);
                        // The highlight id is used as an ordinal of PageTransition, so it must lie
                        // inside values() or the lookup throws. The apply button is enabled only
                        // while the picked transition differs from the stored one; picking the
                        // stored one again disables it.
                        UserSettings.PageTransition pageTransition = UserSettings.PageTransition.values()[transitionHighlightId];
                        CuiPresenter.this.mCuiCallbackHandler.onTransitionClicked(pageTransition);
                        boolean transitionChanged = UserSettings.getPageTransition() != pageTransition;
                        CuiPresenter.this.enableApplyButton(transitionChanged);
                        return;
                    }
                    return;
                case 13:
                    if (cuiGridItem instanceof CuiGridWallpaperItem) {
                        CuiGridWallpaperItem cuiGridWallpaperItem = (CuiGridWallpaperItem) cuiGridItem;
                        // A third-party setter entry without an item does nothing. Otherwise the
                        // setter is started and the flag is set for later use.
                        if (cuiGridWallpaperItem.mItem != null) {
                            WallpaperProvider.startWallpaperSetter(CuiPresenter.this.mIntentHandler, cuiGridWallpaperItem);
                            CuiPresenter.this.m3rdPartyWallpaperSetterStarted = true;
                            return;
                        }
                        return;
                    }
                    return;
                case 14:
                    if (cuiGridItem instanceof CuiGridWallpaperItem) {
                        CuiWallpaperInfo cuiWallpaperInfo = ((CuiGridWallpaperItem) cuiGridItem).mWallpaperInfo;
                        // A built-in wallpaper is passed to the callback as its CuiWallpaperInfo.
                        CuiPresenter.this.mCuiCallbackHandler.onWallpaperClicked(cuiWallpaperInfo);
                        return;
                    }
                    return;
                case 15:
                    if (cuiGridItem instanceof CuiGridWallpaperItem) {
                        // A live wallpaper entry holds an ActivityItem that names the wallpaper
                        // service component, and that component is placed in the system
                        // live-wallpaper change intent.
                        ActivityItem activityItem = (ActivityItem) cuiGridItem.mItem;
                        Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(activityItem.mPackageName, activityItem.mClassName));
                        // A fresh request code ties the result listener to this one launch. Only
                        // RESULT_OK (-1) for that code reports the live wallpaper as set.
                        final int generateUniqueRequestCode = CuiPresenter.this.mIntentHandler.generateUniqueRequestCode();
                        CuiPresenter.this.mIntentHandler.addActivityResultListener(generateUniqueRequestCode, new ActivityResultHandler.ActivityResultListener() {
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                if (requestCode == generateUniqueRequestCode && resultCode == -1) {
                                    CuiPresenter.this.mCuiCallbackHandler.onLiveWallpaperSet();
                                }
                            }
                        });
                        CuiPresenter.this.mIntentHandler.launchActivityForResult(intent, generateUniqueRequestCode, "");
                        return;
                    }
                    return;
                case 16:
                    CuiMenu topMenu = null;
                    if (!CuiPresenter.this.mMenuStack.isEmpty()) {
                        topMenu = (CuiMenu) CuiPresenter.this.mMenuStack.peek();
                    }
                    // The show-more item expands the top wallpaper model's list in place; no new
                    // menu is pushed.
                    if (topMenu != null && (topMenu.model instanceof CuiGridWallpaperModel)) {
                        ((CuiGridWallpaperModel) topMenu.model).replaceShowMoreButtonWith3rdPartyWallpaperSetters();
                        return;
                    }
                    return;
                case 17:
                    // The photo that is picked is delivered to the callback handler through a
                    // method reference.
                    WallpaperProvider.startPhotoPicker(CuiPresenter.this.mContext, CuiPresenter.this.mIntentHandler, CuiPresenter.this.mPackageHandler, CuiPresenter.this.mCuiCallbackHandler::onWallpaperPhotoPicked);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Forwards header clicks to the callback handler unchanged.
     */
    class GridHeaderEventListener implements HeaderView.CuiHeaderViewEventListener {
        GridHeaderEventListener() {
        }

        public final void onHeaderClicked() {
            CuiPresenter.this.mCuiCallbackHandler.onGridHeaderClicked();
        }
    }

    final class GridButtonListener implements CuiGridButton.CuiGridButtonListener {
        GridButtonListener() {
        }

        /**
         * id names the pressed button and menuType the menu that holds it. The cancel and select
         * buttons act only in the wallpaper menu (type 4). Every other id is handled as the apply
         * button.
         */
        public final void onCuiGridButtonClicked(int id, int menuType) {
            CuiPresenter cuiPresenter;
            switch (id) {
                case R.id.cui_view_cancel_button:
                    cuiPresenter = CuiPresenter.this;
                    if (menuType == 4) {
                        cuiPresenter.mCuiCallbackHandler.onWallpaperCancelButtonClicked();
                        return;
                    }
                    return;
                case R.id.cui_view_select_button:
                    cuiPresenter = CuiPresenter.this;
                    if (menuType == 4) {
                        cuiPresenter.mCuiCallbackHandler.onWallpaperSelectButtonClicked();
                        return;
                    }
                    return;
                default:
                    Executor executor;
                    cuiPresenter = CuiPresenter.this;
                    CuiGridView gridViewAtTopOfMenuStack = CuiPresenter.this.getGridViewAtTopOfMenuStack();
                    // Apply needs an apply view on top. Its highlighted id is read as the
                    // grid-size index or the transition ordinal, depending on the menu type.
                    if (gridViewAtTopOfMenuStack instanceof CuiGridApplyView) {
                        int highlightedItemId = ((CuiGridApplyView) gridViewAtTopOfMenuStack).mHighlightedItemId;
                        executor = null;
                        GridSizeSetting fromIndex;
                        switch (menuType) {
                            case 4:
                                cuiPresenter.mCuiCallbackHandler.onWallpaperApplyButtonClicked();
                                // For wallpapers, the wallpaper executor is passed to
                                // onExitCUIMenu; the other menus pass null.
                                executor = HomeWallpaperManager.getWallpaperExecutor();
                                break;
                            case 5:
                                fromIndex = GridSizeSetting.fromIndex(highlightedItemId);
                                cuiPresenter.mCuiCallbackHandler.onGridSizeApplyButtonClicked(fromIndex);
                                break;
                            case 6:
                                UserSettings.PageTransition pageTransition = UserSettings.PageTransition.values()[highlightedItemId];
                                cuiPresenter.mCuiCallbackHandler.onTransitionApplyButtonClicked(pageTransition);
                                break;
                        }
                        // Every apply exits the whole menu with animation, for any menu type,
                        // including types with no case above.
                        cuiPresenter.mCuiCallbackHandler.onExitCUIMenu(true, executor);
                        // The focus change is posted to the main thread, so it runs after the exit
                        // call has returned.
                        cuiPresenter.mMainThreadHandler.post(new Runnable() {
                            public void run() {
                                CuiPresenter.this.mKeyboardFocusManager.focus(CuiPresenter.this.mScene.findById(R.id.app_tray_button));
                            }
                        });
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Passes each created shortcut to the callback handler as if it had been clicked. A failed
     * creation is ignored.
     */
    class ShortcutCreatedListener implements ShortcutManager.OnShortcutCreatedListener {
        ShortcutCreatedListener() {
        }

        public final void onShortcutCreated(ShortcutItem shortcutItem) {
            CuiPresenter.this.mCuiCallbackHandler.onItemClicked(shortcutItem);
        }

        public final void onShortcutFailed() {
        }
    }

    /**
     * Exists only below Oreo, where the constructor registers it for the skin-changed action.
     */
    public final class SkinChangeReceiver extends BroadcastReceiver {
        SkinChangeReceiver() {
        }

        /**
         * Intents with any other action are ignored, and an empty stack or a hidden top menu
         * leaves the menu as it is.
         */
        public final void onReceive(Context context, Intent intent) {
            if ("com.velnenor.runtimeskinning.intent.SKIN_CHANGED".equals(intent.getAction())) {
                // Leave the menu when the skin changes while it is shown.
                CuiMenu cuiMenu = null;
                if (!CuiPresenter.this.mMenuStack.empty()) {
                    cuiMenu = (CuiMenu) CuiPresenter.this.mMenuStack.lastElement();
                }
                if (cuiMenu != null && cuiMenu.view.isVisible()) {
                    CuiPresenter.this.mCuiCallbackHandler.onExitCUIMenu(true, null);
                }
            }
        }
    }

    /**
     * Waits for a pushed menu's model to load before showing it, so the new view receives its
     * adapter and open animation only once items are available. mCloseGridView is the previous top
     * view, or null when that view was already faded out.
     */
    private final class AnimationModelListener implements CuiGridModel.CuiGridModelListener {
        private final CuiGridAdapter mAdapter;
        private final CuiGridView mCloseGridView;
        private final CuiGridView mOpenGridView;

        public final void onModelItemChanged(int index) {
        }

        public final void onModelItemsAppended(List<? extends CuiGridItem> list) {
        }

        public AnimationModelListener(CuiGridView openGridView, CuiGridAdapter cuiGridAdapter, CuiGridView closeGridView) {
            this.mOpenGridView = openGridView;
            this.mAdapter = cuiGridAdapter;
            this.mCloseGridView = closeGridView;
        }

        public final void onModelLoaded() {
            // The adapter check turns a repeated load notification into a no-op. The swap runs at
            // half the transition duration, for example 100 ms with the 200 ms default.
            if (this.mOpenGridView.getAdapter() != this.mAdapter) {
                this.mOpenGridView.setAdapter(this.mAdapter);
                CuiPresenter.this.openCloseGridViewMenu(this.mOpenGridView, this.mCloseGridView, null, CuiPresenter.this.mCuiOpenGridViewTransitionDuration / 2);
            }
        }
    }

    /**
     * mIsPortrait must be set before readConfiguration runs, because that method calls
     * isMenuHorizontal to choose which inset to add.
     */
    public CuiPresenter(Context context, Scene scene, CuiCallbackHandler cuiCallbackHandler, PackageHandler packageHandler, TransferHandler transferHandler, Component layer, KeyboardFocusManager keyboardFocusManager, ShortcutManager shortcutManager, UserSettings userSettings, IntentHandler intentHandler, String desktopPageViewName, DialogHandler dialogHandler) {
        this.mCuiCallbackHandler = cuiCallbackHandler;
        this.mScene = scene;
        this.mContext = context;
        this.mPackageHandler = packageHandler;
        this.mKeyboardFocusManager = keyboardFocusManager;
        this.mShortcutManager = shortcutManager;
        // A main-looper handler used for asynchronous widget and shortcut results and for posted
        // focus changes.
        this.mMainThreadHandler = new Handler(Looper.getMainLooper());
        this.mIsPortrait = true;
        this.mUserSettings = userSettings;
        this.mIntentHandler = intentHandler;
        this.mDesktopPageViewName = desktopPageViewName;
        readConfiguration();
        // Both dialogs report their outcome back through onDialogActionPerformed on this instance.
        dialogHandler.addDialogActionListener(DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogActionCode, this);
        dialogHandler.addDialogActionListener(DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogActionCode, this);
        this.mLayer = layer;
        this.mTransferHandler = transferHandler;
        this.mDensity = LayoutUtils.getScreenDensity(this.mContext);
        if (!CompatUtils.hasOreoOrHigher()) {
            this.mSkinChangeReceiver = new SkinChangeReceiver();
            SkinChangeReceiver skinChangeReceiver = this.mSkinChangeReceiver;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velnenor.runtimeskinning.intent.SKIN_CHANGED");
            // A failed registration is logged and tracked without being rethrown; the receiver
            // field is still set.
            try {
                this.mContext.registerReceiver(skinChangeReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                Log.w("CuiPresenter", "Could not register broadcast receiver to context");
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            }
        }
    }

    public final void addListener(CuiPresenterListener cuiPresenterListener) {
        this.mListeners.add(cuiPresenterListener);
    }

    /**
     * Slides the top menu out to the scene's far edge and makes it invisible at the end.
     * Horizontal menus move on Y: with scene height 1920 and view height 400, Y goes from 760 to
     * 1920. Vertical menus move on X in the same way. An empty stack does nothing.
     */
    public final void hide() {
        CuiMenu cuiMenu = null;
        if (!this.mMenuStack.empty()) {
            cuiMenu = (CuiMenu) this.mMenuStack.lastElement();
        }
        if (cuiMenu != null) {
            // Any running show or hide is cancelled first, so two animations never move the same
            // view at once.
            cancelAnimations();
            this.mHideAnimation = new ComponentAnimation(cuiMenu.view, this.mCuiOpenGridViewTransitionDuration, 0);
            this.mHideAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            this.mHideAnimation.setInvisibleOnEnd(true);
            if (isMenuHorizontal()) {
                this.mHideAnimation.setY((this.mScene.getHeight() / 2.0f) - (cuiMenu.view.getHeight() / 2.0f), (float) this.mScene.getHeight());
            } else {
                this.mHideAnimation.setX((this.mScene.getWidth() / 2.0f) - (cuiMenu.view.getWidth() / 2.0f), (float) this.mScene.getWidth());
            }
            // Clearing the field on finish keeps cancelAnimations from acting on a task that has
            // already ended.
            this.mHideAnimation.addListener(new Animation.Listener.Adapter() {
                public final void onFinish(Animation animation) {
                    CuiPresenter.this.mHideAnimation = null;
                }
            });
            this.mScene.addTask(this.mHideAnimation);
        }
    }

    /**
     * Slides the top menu, hidden while an item was dragged, back from the scene's far edge to
     * the centre, as hide() slid it away.
     */
    public final void showShowingMenuAfterTransfer() {
        CuiMenu cuiMenu = null;
        if (!this.mMenuStack.empty()) {
            cuiMenu = (CuiMenu) this.mMenuStack.lastElement();
        }
        if (cuiMenu != null) {
            // Cancelling a running hide also makes the view invisible; setVisibleOnStart then
            // shows it again when this slide starts.
            cancelAnimations();
            this.mShowAnimation = new ComponentAnimation(cuiMenu.view, this.mCuiOpenGridViewTransitionDuration, 0);
            this.mShowAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            this.mShowAnimation.setVisibleOnStart();
            if (isMenuHorizontal()) {
                this.mShowAnimation.setY((float) this.mScene.getHeight(), (this.mScene.getHeight() / 2.0f) - (cuiMenu.view.getHeight() / 2.0f));
            } else {
                this.mShowAnimation.setX((float) this.mScene.getWidth(), (this.mScene.getWidth() / 2.0f) - (cuiMenu.view.getWidth() / 2.0f));
            }
            // The finish listener clears mShowAnimation, in the same way hide clears
            // mHideAnimation.
            this.mShowAnimation.addListener(new ShowAnimationFinishListener(this));
            this.mScene.addTask(this.mShowAnimation);
        }
    }

    /**
     * Removes any pending show or hide task. A cancelled hide still leaves its view invisible,
     * which is the state the hide would have ended in.
     */
    public final void cancelAnimations() {
        if (this.mShowAnimation != null) {
            this.mScene.removeTask(this.mShowAnimation);
            this.mShowAnimation = null;
        }
        if (this.mHideAnimation != null) {
            this.mScene.removeTask(this.mHideAnimation);
            this.mHideAnimation.getComponent().setVisible(false);
            this.mHideAnimation = null;
        }
    }

    /**
     * Integer.MAX_VALUE means no highlight. It is returned when no grid size is stored and for
     * menus other than 5 and 6.
     */
    public final int getInitialHighlightId(int menuType) {
        switch (menuType) {
            case 5:
                GridSizeSetting gridSize = this.mUserSettings.getGridSize();
                return gridSize != null ? gridSize.mIndex : Integer.MAX_VALUE;
            case 6:
                return UserSettings.getPageTransition().ordinal();
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Portrait always gives a horizontal menu. In landscape the menu is horizontal only when the
     * resource flag says so.
     */
    public final boolean isMenuHorizontal() {
        return this.mIsPortrait || this.mHasHorizontalMenuInLandscape;
    }

    /**
     * The inset depends on isMenuHorizontal, so the heights hold for the orientation current at
     * the call. For example, a small height of 300 px with a 48 px bottom inset gives 348.
     */
    public final void readConfiguration() {
        Resources resources = this.mContext.getResources();
        this.mHasLargeMainMenu = resources.getBoolean(R.bool.cui_enable_large_main_menu);
        this.mHasHorizontalMenuInLandscape = resources.getBoolean(R.bool.cui_menu_horizontal_in_landscape);
        float inset = (float) (isMenuHorizontal() ? DisplayData.getBottomInset() : DisplayData.getRightInset());
        this.mGridViewHeightSmall = resources.getDimension(R.dimen.cui_grid_height_small) + inset;
        this.mGridViewHeightLarge = resources.getDimension(R.dimen.cui_grid_height_large) + inset;
        this.mGridViewHeightWallpaper = resources.getDimension(R.dimen.cui_grid_height_wallpaper) + inset;
        this.mShowGridHeader = resources.getBoolean(R.bool.cui_grid_show_header);
        this.mCuiOpenGridViewTransitionDuration = (long) resources.getInteger(R.integer.cui_open_gridview_transition_duration);
        if (this.mShowGridHeader) {
            this.mGridHeaderIconWidth = resources.getDimensionPixelSize(R.dimen.cui_grid_header_icon_width);
            this.mGridHeaderIconHeight = resources.getDimensionPixelSize(R.dimen.cui_grid_header_icon_height);
        }
    }

    /**
     * Returns true only when the close was handled right away. It returns false when a dialog was
     * shown instead, and that dialog's action finishes the close.
     */
    public final boolean showExitDialogOrHandleCloseAction(int closingAction, boolean isWallpaperCropping) {
        // While a wallpaper is being cropped, the discard dialog takes over, and its action
        // completes or cancels the close.
        if (isWallpaperCropping) {
            DialogFactory.showDialog(DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogTag, DiscardCroppedWallpaperDialogFragment.newInstance(closingAction));
            return false;
        }
        boolean wallpaperApplyPending;
        CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
        // A wallpaper menu (type 4) whose apply button is enabled has a choice that has not been
        // applied. The dialog then asks whether to apply it before closing.
        if (((gridViewAtTopOfMenuStack instanceof CuiGridApplyView) && ((CuiGridApplyView) gridViewAtTopOfMenuStack).mApplyButton.mEnabled) && gridViewAtTopOfMenuStack.getType() == 4) {
            wallpaperApplyPending = true;
        } else {
            wallpaperApplyPending = false;
        }
        if (wallpaperApplyPending) {
            DialogFactory.showDialog(DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogTag, ApplyWallpaperWhenExitingCUIDialogFragment.newInstance(closingAction));
            return false;
        }
        handleCloseAction(closingAction, true);
        return true;
    }

    /**
     * closingAction 0 pops only the top menu; any other value exits the whole menu through the
     * callback.
     */
    public final void handleCloseAction(int closingAction, boolean animate) {
        if (closingAction != 0) {
            this.mCuiCallbackHandler.onExitCUIMenu(animate, null);
        } else {
            // Pops with notification and clears any apply-view highlight. Popping the last menu
            // also exits through onExitCUIMenu.
            removeMenuAtTop(animate, true, true);
        }
    }

    /**
     * A bundle without closingAction reads as 0. For the discard dialog, 0 cancels the wallpaper
     * edit and stays in the menu, 1 exits the whole menu, and other values do nothing. For the
     * apply dialog, the wallpaper is applied when asked and the stored action is then carried out.
     */
    public final void onDialogActionPerformed(int actionCode, Bundle bundle) {
        if (actionCode == DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogActionCode && bundle != null) {
            int closingAction = bundle.getInt("closingAction");
            if (closingAction == 0) {
                this.mCuiCallbackHandler.onWallpaperCancelButtonClicked();
            } else if (closingAction == 1) {
                handleCloseAction(1, true);
            }
        } else if (actionCode == DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogActionCode && bundle != null) {
            int closingAction = bundle.getInt("closingAction");
            if (bundle.getBoolean("apply")) {
                this.mCuiCallbackHandler.onWallpaperApplyButtonClicked();
            }
            handleCloseAction(closingAction, true);
        }
    }

    /**
     * Does nothing when the stack is empty or the top view is not an apply view.
     */
    public final void enableApplyButton(boolean enabled) {
        CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
        if (gridViewAtTopOfMenuStack instanceof CuiGridApplyView) {
            ((CuiGridApplyView) gridViewAtTopOfMenuStack).mApplyButton.enableButton(enabled);
        }
    }

    /**
     * The wallpaper button helpers below act only when the top view is a wallpaper view; otherwise
     * they do nothing.
     */
    public final void setButtonsVisibility(boolean applyVisible, boolean selectVisible, boolean cancelVisible) {
        CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
        if (gridViewAtTopOfMenuStack instanceof CuiGridWallpaperView) {
            ((CuiGridWallpaperView) gridViewAtTopOfMenuStack).setButtonsVisibility(applyVisible, selectVisible, cancelVisible);
        }
    }

    public final void focusWallpaperSelectButton() {
        CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
        if (gridViewAtTopOfMenuStack instanceof CuiGridWallpaperView) {
            ((CuiGridWallpaperView) gridViewAtTopOfMenuStack).focusSelectButton();
        }
    }

    public final void enableWallpaperSelectButton(boolean enabled) {
        CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
        if (gridViewAtTopOfMenuStack instanceof CuiGridWallpaperView) {
            ((CuiGridWallpaperView) gridViewAtTopOfMenuStack).mSelectButton.enableButton(enabled);
        }
    }

    public final void enableWallpaperCancelButton(boolean enabled) {
        CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
        if (gridViewAtTopOfMenuStack instanceof CuiGridWallpaperView) {
            ((CuiGridWallpaperView) gridViewAtTopOfMenuStack).mCancelButton.enableButton(enabled);
        }
    }

    /**
     * Safe to call on an empty stack.
     */
    public final void hideGridItemViewContainer() {
        CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
        if (gridViewAtTopOfMenuStack != null) {
            gridViewAtTopOfMenuStack.hideGridItemContainer();
        }
    }

    /**
     * Returns null on an empty stack. Callers rely on instanceof being false for null.
     */
    public final CuiGridView getGridViewAtTopOfMenuStack() {
        CuiMenu cuiMenu = this.mMenuStack.isEmpty() ? null : (CuiMenu) this.mMenuStack.peek();
        return cuiMenu == null ? null : cuiMenu.view;
    }

    /**
     * Animates and notifies.
     */
    public final void addMenuAtTop(int menuType, CuiGridModel cuiGridModel) {
        addMenuAtTop(menuType, cuiGridModel, true, true);
    }

    /**
     * No highlight, and the apply button starts disabled.
     */
    public final void addMenuAtTop(int menuType, CuiGridModel cuiGridModel, boolean animate, boolean notifyChange) {
        addMenuAtTop(menuType, cuiGridModel, animate, notifyChange, Integer.MAX_VALUE, false);
    }

    /**
     * The apply button is visible, the select button is disabled and hidden, and the item
     * container is visible.
     */
    public final void addMenuAtTop(int menuType, CuiGridModel cuiGridModel, boolean animate, boolean notifyChange, int initialHighlightId, boolean applyButtonEnabled) {
        addMenuAtTop(menuType, cuiGridModel, animate, notifyChange, initialHighlightId, applyButtonEnabled, true, false, false, true);
    }

    /**
     * notifyChange sends onMenuChanged. initialHighlightId is Integer.MAX_VALUE for none. The
     * model's load() starts before the view exists, and the listeners added below react to its
     * completion.
     */
    public final void addMenuAtTop(int menuType, CuiGridModel cuiGridModel, boolean animate, boolean notifyChange, int initialHighlightId, boolean applyButtonEnabled, boolean applyButtonVisible, boolean selectButtonEnabled, boolean selectButtonVisible, boolean gridItemContainerVisible) {
        CuiGridView cuiGridView;
        HeaderView headerView;
        // Loading starts before the view exists. The listeners added further down react when it
        // completes, possibly later.
        cuiGridModel.load();
        // A header is built only when headers are enabled. Only menu types 2, 3 and 4 get an icon
        // and a title; other types get nulls.
        if (this.mShowGridHeader) {
            Bitmap backBitmap = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.cust_bar_back);
            Resources resources = this.mContext.getResources();
            Bitmap iconBitmap;
            switch (menuType) {
                case 2:
                    iconBitmap = IconUtilities.createIconBitmap(this.mContext, this.mGridHeaderIconWidth, this.mGridHeaderIconHeight, resources.getDrawable(R.drawable.cust_bar_widgets));
                    break;
                case 3:
                    iconBitmap = IconUtilities.createIconBitmap(this.mContext, this.mGridHeaderIconWidth, this.mGridHeaderIconHeight, resources.getDrawable(R.drawable.cust_bar_apps));
                    break;
                case 4:
                    iconBitmap = IconUtilities.createIconBitmap(this.mContext, this.mGridHeaderIconWidth, this.mGridHeaderIconHeight, resources.getDrawable(R.drawable.cust_bar_wallpapers));
                    break;
                default:
                    iconBitmap = null;
                    break;
            }
            resources = this.mContext.getResources();
            String title;
            switch (menuType) {
                case 2:
                    title = cuiGridModel instanceof CuiGridWidgetSecondLevelModel ? ((CuiGridWidgetSecondLevelModel) cuiGridModel).mGroupItem.mLabel : resources.getString(R.string.home_cui_title_widgets);
                    break;
                case 3:
                    title = resources.getString(R.string.home_cui_title_shortcuts);
                    break;
                case 4:
                    title = resources.getString(R.string.home_cui_title_wallpapers);
                    break;
                default:
                    title = null;
                    break;
            }
            headerView = new HeaderView(this.mScene, this.mGridHeaderEventListener, iconBitmap, backBitmap, title);
        } else {
            headerView = null;
        }
        float width;
        float height;
        float adjustedHeight;
        // Submenus span the full scene width when horizontal, or the full height when vertical.
        // The other dimension is the wallpaper height for type 4 and the large height otherwise.
        if (menuType != 1) {
            if (isMenuHorizontal()) {
                width = (float) this.mScene.getWidth();
                height = menuType == 4 ? this.mGridViewHeightWallpaper : this.mGridViewHeightLarge;
            } else {
                width = menuType == 4 ? this.mGridViewHeightWallpaper : this.mGridViewHeightLarge;
                height = (float) this.mScene.getHeight();
            }
            // The expression reduces to height minus cell height times rows. For example, height
            // 400, cell height 100 and 2 rows give 400 - 100 + 100 * (1 - 2) = 200.
            adjustedHeight = height - cuiGridModel.getCellHeight() + cuiGridModel.getCellHeight() * (1 - cuiGridModel.getNumberOfRows());
            cuiGridView = CuiGridViewFactory.createCuiGridView(this.mScene, this.mKeyboardFocusManager, this.mCuiGridButtonListener, this.mIsPortrait, this.mHasHorizontalMenuInLandscape, true, headerView, initialHighlightId, applyButtonEnabled, applyButtonVisible, selectButtonEnabled, selectButtonVisible, gridItemContainerVisible, menuType, adjustedHeight);
        } else {
            // The main menu (type 1) uses the large or small height in portrait, the large height
            // for a horizontal landscape menu, and otherwise the small height as its width. It
            // gets no header.
            if (this.mIsPortrait) {
                width = (float) this.mScene.getWidth();
                height = this.mHasLargeMainMenu ? this.mGridViewHeightLarge : this.mGridViewHeightSmall;
            } else if (this.mHasHorizontalMenuInLandscape) {
                width = (float) this.mScene.getWidth();
                height = this.mGridViewHeightLarge;
            } else {
                width = this.mGridViewHeightSmall;
                height = (float) this.mScene.getHeight();
            }
            adjustedHeight = height - cuiGridModel.getCellHeight() + cuiGridModel.getCellHeight() * (1 - cuiGridModel.getNumberOfRows());
            cuiGridView = CuiGridViewFactory.createCuiGridView(this.mScene, this.mKeyboardFocusManager, this.mCuiGridButtonListener, this.mIsPortrait, this.mHasHorizontalMenuInLandscape, false, null, initialHighlightId, applyButtonEnabled, applyButtonVisible, selectButtonEnabled, selectButtonVisible, gridItemContainerVisible, menuType, adjustedHeight);
        }
        // The view is added hidden and placed at its resting anchor. The open path chosen below
        // decides when it appears.
        cuiGridView.setVisible(false);
        this.mLayer.addChild(cuiGridView);
        cuiGridView.setSize(width, height);
        if (isMenuHorizontal()) {
            Layouter.place((Component) cuiGridView, 0.5f, 1.0f, this.mScene, 0.5f, 1.0f);
        } else {
            Layouter.place((Component) cuiGridView, 1.0f, 0.5f, this.mScene, 1.0f, 0.5f);
        }
        CuiGridAdapter cuiGridAdapter = new CuiGridAdapter(this.mScene, cuiGridModel, this.mGridItemEventListener);
        // The wallpaper menu opened from its entry click waits for the zoom instead of the normal
        // swap.
        boolean zoomDrivenOpen = useZoomDrivenOpenAnimation(menuType) && this.mCurrentCuiZoomType == 2;
        // Without animation, every menu below is hidden at once, the new view gets its adapter and
        // is shown, and the first item is focused when loading ends. Touch is not disabled on this
        // path.
        if (!animate && !zoomDrivenOpen) {
            for (CuiMenu menu : this.mMenuStack) {
                menu.view.setVisible(false);
            }
            cuiGridView.setAdapter(cuiGridAdapter);
            cuiGridView.setVisible(true);
            final CuiGridView shownGridView = cuiGridView;
            cuiGridModel.addModelListener(new CuiGridModel.CuiGridModelListener() {
                public final void onModelItemsAppended(List<? extends CuiGridItem> list) {
                }

                public final void onModelItemChanged(int index) {
                }

                public final void onModelLoaded() {
                    if (shownGridView.hasItems()) {
                        CuiPresenter.this.mKeyboardFocusManager.focus(shownGridView.getItem(0));
                        CuiPresenter.this.mScene.invalidate();
                    }
                }
            });
        } else {
            // On the zoom-driven path, the current top fades out over 500 ms now, and the new view
            // is set up later with nothing left to close. Otherwise the whole swap waits for the
            // load. Touch stays disabled until handleOpenGridViewAnimationFinished enables it
            // again.
            CuiGridView gridViewAtTopOfMenuStack = getGridViewAtTopOfMenuStack();
            if (zoomDrivenOpen) {
                openCloseGridViewMenu(null, gridViewAtTopOfMenuStack, null, 500);
                cuiGridModel.addModelListener(new AnimationModelListener(cuiGridView, cuiGridAdapter, null));
            } else {
                cuiGridModel.addModelListener(new AnimationModelListener(cuiGridView, cuiGridAdapter, gridViewAtTopOfMenuStack));
            }
            this.mScene.disableTouch();
        }
        // The focus of the current top is saved before the push so that removeMenuAtTop can
        // restore it.
        CuiMenu cuiMenu = this.mMenuStack.isEmpty() ? null : (CuiMenu) this.mMenuStack.peek();
        if (cuiMenu != null) {
            cuiMenu.mFocusedItem = this.mKeyboardFocusManager.getFocused();
        }
        this.mMenuStack.push(new CuiMenu(cuiGridView, cuiGridModel));
        if (notifyChange) {
            notifyMenuChanged(menuType);
        }
    }

    private void notifyMenuChanged(int menuType) {
        this.mCuiCallbackHandler.onMenuChanged(menuType);
    }

    public final void removeAllMenus(boolean clearHighlight) {
        while (!this.mMenuStack.isEmpty()) {
            removeMenuAtTop(false, false, clearHighlight);
        }
    }

    /**
     * notifyChange reports the result: onExitCUIMenu when the stack empties, otherwise
     * onMenuChanged for the new top. clearHighlight acts only on an apply view. Returns whether the
     * stack is now empty.
     */
    private boolean removeMenuAtTop(boolean animate, boolean notifyChange, boolean clearHighlight) {
        if (!this.mMenuStack.isEmpty()) {
            // The model is destroyed right away. The view is destroyed only after it has been
            // removed, which happens after the fade when animating.
            CuiMenu cuiMenu = (CuiMenu) this.mMenuStack.pop();
            final CuiGridView cuiGridView = cuiMenu.view;
            if (clearHighlight && (cuiGridView instanceof CuiGridApplyView)) {
                ((CuiGridApplyView) cuiGridView).setHighlightedGridItemId(Integer.MAX_VALUE);
            }
            cuiMenu.model.onDestroy();
            if (animate) {
                // Touch stays off until the close fade's listener enables it.
                this.mScene.disableTouch();
                CuiGridView openGridView = null;
                if (!this.mMenuStack.isEmpty()) {
                    openGridView = ((CuiMenu) this.mMenuStack.peek()).view;
                    // Focus returns to whatever the revealed menu had focused when it was covered.
                    // With no menu left, focus goes to the app tray button.
                    this.mKeyboardFocusManager.focus(((CuiMenu) this.mMenuStack.peek()).mFocusedItem);
                } else {
                    this.mKeyboardFocusManager.focus(this.mScene.findById(R.id.app_tray_button));
                }
                // The popped view fades out over half the transition duration, and its listener
                // removes and destroys it and then enables touch. The revealed view, if any, is
                // opened again through the same call.
                openCloseGridViewMenu(openGridView, cuiGridView, new Animation.Listener() {
                    public final void onStart() {
                    }

                    public final void onFinish(Animation animation) {
                        CuiPresenter.this.mLayer.removeChild(cuiGridView);
                        cuiGridView.onDestroy();
                        CuiPresenter.this.mScene.enableTouch();
                    }
                }, this.mCuiOpenGridViewTransitionDuration / 2);
            } else {
                // Without animation the view goes at once, and touch is enabled here since no fade
                // will do it.
                this.mLayer.removeChild(cuiMenu.view);
                cuiMenu.view.onDestroy();
                this.mScene.enableTouch();
            }
            this.mScene.invalidate();
        }
        if (notifyChange) {
            if (this.mMenuStack.isEmpty()) {
                this.mCuiCallbackHandler.onExitCUIMenu(animate, null);
            } else {
                notifyMenuChanged(((CuiMenu) this.mMenuStack.peek()).model.getType());
            }
        }
        // The zoom type is reset even when the stack was already empty.
        this.mCurrentCuiZoomType = 0;
        return this.mMenuStack.isEmpty();
    }

    /**
     * Only animations that are still scheduled on the scene are stopped.
     */
    public final void cancelOngoingOpenCloseAnimations() {
        if (this.mCloseAnimation != null && this.mScene.hasTask(this.mCloseAnimation)) {
            this.mCloseAnimation.stop();
        }
        if (this.mOpenAnimation != null && this.mScene.hasTask(this.mOpenAnimation)) {
            this.mOpenAnimation.stop();
        }
    }

    /**
     * Shows openedGridView and fades out closedGridView; either may be null. duration applies only
     * to the close fade, while the main-menu slide uses mCuiOpenGridViewTransitionDuration.
     */
    final void openCloseGridViewMenu(final CuiGridView openedGridView, CuiGridView closedGridView, Animation.Listener listener, long duration) {
        cancelOngoingOpenCloseAnimations();
        boolean isMenuHorizontal = isMenuHorizontal();
        if (openedGridView != null) {
            // The main menu is re-placed and slides by its own size while its items fade in: Y
            // runs from its placed value y to y minus its height, for example 1920 to 1620 for a
            // 300 px view placed at 1920. Vertical menus move on X instead.
            if (openedGridView.getType() == 1) {
                if (isMenuHorizontal) {
                    Layouter.place((Component) openedGridView, 0.5f, 0.0f, this.mScene, 0.5f, 1.0f);
                } else {
                    Layouter.place((Component) openedGridView, 0.0f, 0.5f, this.mScene, 1.0f, 0.5f);
                }
                float y = openedGridView.getY();
                float x = openedGridView.getX();
                this.mOpenAnimation = new ComponentAnimation(openedGridView, this.mCuiOpenGridViewTransitionDuration);
                this.mOpenAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
                this.mOpenAnimation.setDescendantAlpha(0.0f, 1.0f);
                this.mOpenAnimation.setVisibleOnStart();
                this.mOpenAnimation.setDelayedFinish(false);
                if (isMenuHorizontal) {
                    this.mOpenAnimation.setY(y, y - openedGridView.getHeight());
                } else {
                    this.mOpenAnimation.setX(x, x - openedGridView.getWidth());
                }
                this.mOpenAnimation.addListener(new Animation.Listener.Adapter() {
                    public final void onFinish(Animation animation) {
                        CuiPresenter.this.handleOpenGridViewAnimationFinished(openedGridView);
                        CuiPresenter.this.mOpenAnimation = null;
                    }
                });
                this.mScene.addTask(this.mOpenAnimation);
            } else {
                // The wallpaper menu stays hidden while the zoom type is 2 and waits for
                // onZoomStarted. With type 0 it is shown and finished at once. With type 1 the
                // zoom callbacks drive its fade and slide.
                if (useZoomDrivenOpenAnimation(openedGridView.getType())) {
                    placeGridViewInsideScreen(openedGridView, isMenuHorizontal);
                    if (this.mCurrentCuiZoomType == 2) {
                        openedGridView.setVisible(false);
                    } else {
                        openedGridView.setVisible(true);
                    }
                    if (this.mCurrentCuiZoomType == 0) {
                        openedGridView.setDescendantAlpha(1.0f);
                        handleOpenGridViewAnimationFinished(openedGridView);
                    }
                } else {
                    placeGridViewInsideScreen(openedGridView, isMenuHorizontal);
                    openedGridView.setVisible(true);
                    openedGridView.setDescendantAlpha(1.0f);
                    // handleOpenGridViewAnimationFinished runs at once, before animateOpen, which
                    // receives whether focus moved. Touch is enabled again immediately.
                    openedGridView.animateOpen(handleOpenGridViewAnimationFinished(openedGridView));
                }
            }
        }
        if (closedGridView != null) {
            // The closing view is first put back at its resting place, in case a slide had moved
            // it, and then faded out and made invisible at the end.
            placeGridViewInsideScreen(closedGridView, isMenuHorizontal);
            this.mCloseAnimation = new ComponentAnimation(closedGridView, duration);
            if (listener != null) {
                // The caller's listener is added before the one that clears mCloseAnimation.
                this.mCloseAnimation.addListener(listener);
            }
            this.mCloseAnimation.setDescendantAlpha(1.0f, 0.0f);
            this.mCloseAnimation.setInvisibleOnEnd(true);
            this.mCloseAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
            this.mCloseAnimation.setDelayedFinish(false);
            this.mCloseAnimation.addListener(new Animation.Listener.Adapter() {
                public final void onFinish(Animation animation) {
                    CuiPresenter.this.mCloseAnimation = null;
                }
            });
            this.mScene.addTask(this.mCloseAnimation);
        }
        this.mScene.invalidate();
    }

    /**
     * Uses the same anchors as the placement in addMenuAtTop.
     */
    private void placeGridViewInsideScreen(CuiGridView cuiGridView, boolean isMenuHorizontal) {
        if (isMenuHorizontal) {
            Layouter.place((Component) cuiGridView, 0.5f, 1.0f, this.mScene, 0.5f, 1.0f);
        } else {
            Layouter.place((Component) cuiGridView, 1.0f, 0.5f, this.mScene, 1.0f, 0.5f);
        }
    }

    /**
     * Focuses the first item only when the view has items and focus is not already inside it.
     * Touch is enabled in every case, which balances the disableTouch calls made when a menu is
     * pushed or popped. Returns whether focus moved.
     */
    final boolean handleOpenGridViewAnimationFinished(CuiGridView cuiGridView) {
        boolean focusMoved = false;
        if (cuiGridView.hasItems()) {
            Component focused = this.mKeyboardFocusManager.getFocused();
            if (focused == null || !cuiGridView.hasDescendant(focused)) {
                focusMoved = this.mKeyboardFocusManager.focus(cuiGridView.getItem(0));
            }
        }
        this.mScene.enableTouch();
        return focusMoved;
    }

    public final void onZoomStarted(int flags) {
        // Zooms without flag 32 are ignored. At the start, the wallpaper menu that was kept hidden
        // becomes visible so that onZoomUpdated can fade it in.
        if (HomeUtils.hasFlag(flags, 32)) {
            this.mCurrentCuiZoomType = 1;
            CuiGridView gridView = getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack();
            if (gridView != null) {
                gridView.setVisible(true);
            }
        }
    }

    public final void onZoomFinished(int flags) {
        // Ends the zoom-driven open: focus and touch are restored through
        // handleOpenGridViewAnimationFinished.
        if (HomeUtils.hasFlag(flags, 32)) {
            this.mCurrentCuiZoomType = 0;
            CuiGridView gridView = getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack();
            if (gridView != null) {
                handleOpenGridViewAnimationFinished(gridView);
            }
        }
    }

    /**
     * Follows each zoom step while a loaded wallpaper menu is on top. Horizontal menus slide their
     * item container on X and vertical ones on Y.
     */
    public final void onZoomUpdated(float progress, int flags) {
        if (HomeUtils.hasFlag(flags, 32)) {
            CuiGridView gridView = getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack();
            if (gridView != null) {
                // progress runs from 0 to 1. The items fade in while sliding from 20% of the scene
                // in to 0. For example, at progress 0.5 on a 1080 px wide scene the offset is 108
                // px.
                gridView.setDescendantAlpha(Utils.linear(0.0f, 1.0f, progress));
                if (gridView.isMenuHorizontal()) {
                    gridView.setGridItemViewsContainerPositionX(Utils.linear(((float) this.mScene.getWidth()) * 0.2f, 0.0f, progress));
                } else {
                    gridView.setGridItemViewsContainerPositionY(Utils.linear(((float) this.mScene.getHeight()) * 0.2f, 0.0f, progress));
                }
            }
        }
    }

    /**
     * Returns null unless the top menu's model has loaded and its type uses the zoom-driven open,
     * so zoom events that arrive before loading change nothing.
     */
    private CuiGridView getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack() {
        CuiGridView cuiGridView = null;
        CuiMenu cuiMenu = this.mMenuStack.isEmpty() ? null : (CuiMenu) this.mMenuStack.peek();
        if (!(cuiMenu == null || cuiMenu.view == null || cuiMenu.model == null || !cuiMenu.model.isLoaded())) {
            if (useZoomDrivenOpenAnimation(cuiMenu.model.getType())) {
                cuiGridView = cuiMenu.view;
            }
        }
        return cuiGridView;
    }

    /**
     * Only the wallpaper menu type (4) opens along with a zoom.
     */
    private static boolean useZoomDrivenOpenAnimation(int menuType) {
        return menuType == 4;
    }
}
