/*
 * Builds, positions, animates and removes the long-press context menu for a home-screen item, and
 * keeps its notification section in step with posted and removed notifications. openMenu inflates
 * the layout into a ViewWrapper, fills the action bar, shortcut rows and notification section from
 * an AppContextMenuModel, and picks a placement from the screen space around the item. It then
 * lays out the wrapper and pointer arrow, adds the wrapper to the scene and starts a reveal
 * animation. mViewWrapper is the shared state: it is non-null while a menu exists, and getModel,
 * the notification callbacks and the handler all reach the menu view through it. mAnimation is
 * non-null only while an open or close animation runs; an animated close removes the wrapper when
 * its animation ends, while a direct close removes it at once. Notification changes are coalesced
 * through the handler into a delayed refresh of the notification section.
 */
package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.badge.dot.NotificationKeyData;
import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.resource.IconNormalizer;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.LayoutUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the notification-change listener registered in the constructor and as the item-view
 * listener passed to updateNotificationItemView, so clicks and swipe dismissals on the single
 * notification row come back here.
 */
public final class AppContextMenuManager implements NotificationListener.NotificationsChangedListener,
        NotificationItemContainerView.NotificationItemViewListener {

    /**
     * Package-private so the handler can pass it to the model when it re-reads notification data.
     */
    final Context mContext;

    private final PackageHandler mPackageHandler;

    private final Scene mScene;

    /**
     * Carries only message what 0, the delayed notification refresh. removeMenuFromSceneIfNeeded
     * clears all of its messages when the menu goes away.
     */
    public final AppContextMenuHandler mHandler;

    /**
     * Shared by every open and close animation; startAnimation resets its rect to empty before
     * each run, and the update listeners grow or shrink that rect frame by frame.
     */
    final AppContextMenuOutlineProvider mViewOutlineProvider;

    /**
     * Sized to the icon_image_size dimension and handed to createShortcutItems when the shortcut
     * rows are built.
     */
    private final IconNormalizer mIconNormalizer;

    /**
     * Null whenever no menu is shown. openMenu sets it and removeMenuFromSceneIfNeeded clears it,
     * so isMenuOpen and getModel both depend on it.
     */
    ViewWrapper mViewWrapper;

    /**
     * Set by startAnimation and cleared by the MenuAnimation listener on end or cancel, and by
     * closeMenuIfNeeded when it cancels.
     */
    MenuAnimation mAnimation;

    /**
     * Holds the manager only weakly, so a queued delayed message does not keep the manager
     * reachable; if it has been collected, handleMessage returns without doing anything.
     */
    public static final class AppContextMenuHandler extends Handler {

        private final WeakReference<AppContextMenuManager> mManager;

        public AppContextMenuHandler(AppContextMenuManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message message) {
            AppContextMenuManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            // Message 0 is the delayed refresh queued by updateNotificationMenuIfNeededAsync; any
            // other message goes to the base Handler.
            if (message.what == 0) {
                AppContextMenuModel model = manager.getModel();
                // getModel returns non-null only while mViewWrapper is set, so the wrapper
                // dereference below only runs with a menu present.
                if (model != null && model.hasNotifications()) {
                    AppContextMenuView appContextMenuView =
                            (AppContextMenuView) manager.mViewWrapper.getView().findViewById(
                                    R.id.app_context_menu_view);

                    // The event count and container height are read before and after the model
                    // reloads its list, so refreshNotificationMenu can animate from the old height
                    // to the new one.
                    int numberOfNotifications = model.getTotalNumberOfNotificationEvents();
                    int previousHeight = appContextMenuView.calculateNotificationContainerHeight();
                    model.updateNotificationDataList(manager.mContext, true);

                    int numberOfNotificationsWhenTimeout = model.getTotalNumberOfNotificationEvents();
                    appContextMenuView.refreshNotificationMenu(
                            previousHeight,
                            appContextMenuView.calculateNotificationContainerHeight(),
                            manager,
                            false);

                    // While handleMessage runs, this message has already left the queue, so
                    // hasMessages(0) is false and the reschedule goes through. When the count
                    // changed, or a row is being dragged, no follow-up is queued and the next
                    // posted or removed callback starts polling again.
                    if (numberOfNotifications == numberOfNotificationsWhenTimeout
                            && !manager.isDraggingNotificationItemView()) {
                        // The number of notification events did not change, so schedule another update.
                        Item item = model.mItem;
                        UserPackage userPackage = new UserPackage(item.getPackageName(), item.getUser());
                        manager.updateNotificationMenuIfNeededAsync(userPackage);
                    }
                }
            } else {
                super.handleMessage(message);
            }
        }
    }

    /**
     * The handler and outline provider are created here once and reused for every menu this
     * manager opens.
     */
    public AppContextMenuManager(Context context, PackageHandler packageHandler,
            Scene scene) {
        mContext = context;
        mPackageHandler = packageHandler;
        mScene = scene;
        mViewOutlineProvider = new AppContextMenuOutlineProvider(mContext);
        mIconNormalizer = new IconNormalizer(mContext,
                mContext.getResources().getDimensionPixelSize(R.dimen.icon_image_size));
        mHandler = new AppContextMenuHandler(this);
        // Below Android O the manager is not registered here, so posted and removed notifications
        // do not refresh an open menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationListener.addNotificationsChangedListener(this);
        }
    }

    /**
     * Open app context menu with the given item view.
     *
     * Menu placement values: 0 above, 1 below, 2 left, 3 right, 4 below a widget.
     * Notification menu alignment values: 0 top, 1 bottom, 3 no notification menu.
     * Shortcut action bar style values: 0 collapsed, 1 expanded.
     *
     * @param pageItemView the item view that is pressed and app context menu should be based on.
     * @param grid the grid that the item view is positioned in e.g. the desktop grid or stage grid.
     * @param menuViewListener the listener to be notified for app context menu events.
     * @param parent the component whose depth and bounds the app context menu is aligned to.
     * @param addItemListener to add items to the home screen e.g. create shortcut or add widget.
     * @param arePageEditsEnabled Determines if page edits are enabled.
     * @param dropTargetAnchorY height subtracted from the space available above the item view.
     * @return true if app context menu could be opened, otherwise false.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public boolean openMenu(PageItemView pageItemView, Grid grid, AppContextMenuView.MenuViewListener menuViewListener,
            Component parent, AddItemListener addItemListener,
            boolean arePageEditsEnabled, int dropTargetAnchorY) {
        // Refuses while an open or close animation is still running and when there is no parent to
        // align to. A false return leaves any current menu untouched.
        if (isAnimationRunning() || parent == null) {
            return false;
        }
        Item item = pageItemView.mItem;
        boolean isActivityItem = item instanceof ActivityItem;
        // A shortcut item is accepted only when it has a package name; item types not listed here
        // are rejected.
        boolean supportedItemType = isActivityItem
                || (item instanceof ShortcutItem && item.getPackageName() != null)
                || item instanceof FolderItem
                || item instanceof WidgetItem
                || item instanceof AdvWidgetItem;
        if (!supportedItemType) {
            return false;
        }

        // Any earlier menu is removed at once, without animation, so only one wrapper is ever in
        // the scene.
        removeMenuFromSceneIfNeeded();

        // inflate with a non-null root attaches the layout to that root and returns the root, so
        // menu is the throwaway LinearLayout that holds the inflated menu.
        ViewGroup viewGroup = new LinearLayout(mContext);
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View menu = layoutInflater.inflate(R.layout.app_context_menu, viewGroup);

        // A touch-down during an animation cancels it, removes the menu immediately and consumes
        // the event. A touch-down at any other time, or any event while a notification row is
        // dragged, goes to the wrapped view with touchDown passed as true. Every other event
        // closes the menu with animation.
        mViewWrapper = new ViewWrapper(mScene, menu) {

            @Override
            public boolean onTouch(int id, boolean touchDown, float localX, float localY,
                    TouchEvent touchEvent) {
                if (touchDown && isAnimationRunning()) {
                    // Stop things from happening by consuming the touch event and cancel the animation.
                    closeMenuIfNeeded(false);
                    return true;
                } else if (touchDown || isDraggingNotificationItemView()) {
                    return super.onTouch(id, true, localX, localY, touchEvent);
                } else {
                    closeMenuIfNeeded(true);
                    return true;
                }
            }
        };
        mViewWrapper.setTrackTouchFromOutside(true);
        mViewWrapper.setId(R.id.app_context_menu_view_wrapper);
        mViewWrapper.setName(AppContextMenuView.class.getSimpleName());
        mViewWrapper.setVisible(true);
        // Keeps the wrapper's view bounds updated only when accessibility is on.
        if (mScene.getAccessibility().isEnabled()) {
            mViewWrapper.setAutoUpdateViewBounds(true);
        }

        AppContextMenuView menuView = (AppContextMenuView)
                mViewWrapper.getView().findViewById(R.id.app_context_menu_view);
        // The model is built from the item and from whether the pressed view currently shows a
        // notification badge.
        AppContextMenuModel model = new AppContextMenuModel(
                item, pageItemView.hasNotificationBadge(), mPackageHandler, mContext);
        menuView.setAppContextMenuModel(model);

        // Decides whether expanded mode shows a resize action, based on the item's grid location
        // and resize info.
        boolean isPossibleToResize = PageItemView.isPossibleToResize(pageItemView.mItem.mLocation,
                pageItemView.getResizeInfo(), grid);

        menuView.mListener = menuViewListener;
        menuView.mShortcutMenuActionBarView =
                (ShortcutMenuActionBarView) menuView.findViewById(R.id.app_shortcut_action_bar);
        menuView.mShortcutMenuActionBarView.setOnShortcutActionClickListener(menuView);
        ShortcutMenuActionBarView actionBarView = menuView.mShortcutMenuActionBarView;
        // Number of rows the action bar occupies.
        int actionBarRows;
        // Without shortcuts the expanded action bar shows one action per row. Rename folder or app
        // info always gives one row, and the disable or uninstall action adds a second. Resize and
        // add-widgets each add one more, so an app with an uninstall option and a widget option
        // ends with 3 rows.
        if (!menuView.mModel.hasShortcuts()) {
            if (item instanceof FolderItem) {
                View renameFolderView =
                        actionBarView.findViewById(R.id.app_shortcut_action_rename_folder_expanded_mode);
                renameFolderView.setVisibility(View.VISIBLE);
                renameFolderView.setOnClickListener(actionBarView);
            } else {
                View appInfoView = actionBarView.findViewById(R.id.app_shortcut_action_app_info_expanded_mode);
                appInfoView.setVisibility(View.VISIBLE);
                appInfoView.setOnClickListener(actionBarView);
            }
            if (ItemViewOptionChecker.hasUninstallOptionEnabled(actionBarView.getContext(),
                    mPackageHandler, item)) {
                TextView disableAppView = (TextView) actionBarView.findViewById(
                        R.id.app_shortcut_action_disable_app_expanded_mode);
                Item launchableItem;
                // For a shortcut, the label decision uses the launcher activity built from it, so
                // the shortcut of an uninstallable app gets the uninstall label.
                if (item instanceof ShortcutItem) {
                    launchableItem = ShortcutUtils.createLauncherActivityFromShortcutItem((ShortcutItem) item);
                } else {
                    launchableItem = item;
                }
                int labelResId;
                // && binds tighter than ||, so this reads as (activity item that is uninstallable)
                // or (stub check on the package name passes); either one selects the uninstall
                // label.
                if (launchableItem instanceof ActivityItem
                        && mPackageHandler.isActivityUninstallable((ActivityItem) launchableItem)
                        || actionBarView.isKddiStub(item.getPackageName())) {
                    labelResId = R.string.home_app_shortcut_action_uninstall_app_label;
                } else {
                    labelResId = R.string.home_app_shortcut_action_disable_app_label;
                }
                disableAppView.setText(labelResId);
                disableAppView.setContentDescription(actionBarView.getResources().getString(labelResId));
                disableAppView.setVisibility(View.VISIBLE);
                disableAppView.setOnClickListener(actionBarView);
                actionBarRows = 2;
            } else {
                actionBarRows = 1;
            }
            if (isPossibleToResize) {
                View resizeView = actionBarView.findViewById(R.id.app_shortcut_action_widget_resize_expanded_mode);
                resizeView.setVisibility(View.VISIBLE);
                resizeView.setOnClickListener(actionBarView);
                actionBarRows++;
            }
            if (actionBarView.enableWidgetOptionIfApplicable(item, mPackageHandler,
                    actionBarView.findViewById(R.id.app_shortcut_action_add_widgets_expanded_mode),
                    arePageEditsEnabled)) {
                actionBarRows++;
            }
        } else {
            // With shortcuts, the collapsed action bar is a single row whatever actions it holds.
            actionBarView.findViewById(R.id.app_shortcut_action_app_info_collapsed_mode)
                    .setOnClickListener(actionBarView);
            // Unlike expanded mode, the stub check on the package name alone is also enough to
            // show the action here. The content description is chosen only for activity items;
            // other types keep the layout's default.
            if (ItemViewOptionChecker.hasUninstallOptionEnabled(actionBarView.getContext(),
                    mPackageHandler, item) || actionBarView.isKddiStub(item.getPackageName())) {
                View disableAppView =
                        actionBarView.findViewById(R.id.app_shortcut_action_disable_app_collapsed_mode);
                if (isActivityItem) {
                    disableAppView.setContentDescription(mPackageHandler.isActivityUninstallable((ActivityItem) item)
                            ? actionBarView.getResources()
                                    .getString(R.string.home_app_shortcut_action_uninstall_app_label)
                            : actionBarView.getResources()
                                    .getString(R.string.home_app_shortcut_action_disable_app_label));
                }
                disableAppView.setVisibility(View.VISIBLE);
                disableAppView.setOnClickListener(actionBarView);
            }
            // The boolean result is not needed here because the collapsed bar stays one row.
            actionBarView.enableWidgetOptionIfApplicable(item, mPackageHandler,
                    actionBarView.findViewById(R.id.app_shortcut_action_add_widgets_collapsed_mode),
                    arePageEditsEnabled);
            actionBarRows = 1;
        }

        // Records the world Y the pointer aims at: the icon image when the item has one, otherwise
        // the item view. animateRemovalOfNotificationMenu later measures against this value.
        Component componentToPlaceMenuNextTo = getPlacementReferenceView(pageItemView);
        menuView.setPointerWorldPositionY(componentToPlaceMenuNextTo.getWorldY()
                + componentToPlaceMenuNextTo.getPointY(0.5f, 0));

        boolean hasNotifications = model.hasNotifications();
        Size notificationMenuSize;
        // Notification section height is the container height plus header, top view and footer
        // dimensions; its width equals the shortcut menu width.
        if (!menuView.mModel.hasNotifications()) {
            notificationMenuSize = new Size(0, 0);
        } else {
            Resources notificationResources = menuView.getResources();
            int notificationMenuHeight = menuView.calculateNotificationContainerHeight()
                    + notificationResources.getDimensionPixelSize(R.dimen.app_notification_header_height)
                    + notificationResources.getDimensionPixelSize(R.dimen.app_notification_top_view_height)
                    + notificationResources.getDimensionPixelSize(R.dimen.app_notification_footer_height);
            notificationMenuSize = new Size(
                    notificationResources.getDimensionPixelSize(R.dimen.app_shortcut_menu_width),
                    notificationMenuHeight);
        }
        Resources menuResources = menuView.getResources();
        int shortcutRowHeight = menuResources.getDimensionPixelSize(R.dimen.app_shortcut_icon_size)
                + menuResources.getDimensionPixelSize(R.dimen.app_shortcut_padding) * 2;
        // A row is icon size plus twice the padding. Without shortcuts, each action-bar row takes
        // a full row height; with shortcuts, the action-bar height applies once (actionBarRows is
        // 1) and each shortcut adds a row. Example: icon 40 and padding 8 give rows of 56, so 4
        // shortcuts under a 48 bar give 48 + 4 × 56 = 272.
        int shortcutMenuHeight = (!menuView.mModel.hasShortcuts() ? shortcutRowHeight
                : menuResources.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height)) * actionBarRows
                + menuView.mModel.getMaximumNumberOfShortcuts() * shortcutRowHeight;
        Size shortcutMenuSize = new Size(menuResources.getDimensionPixelSize(R.dimen.app_shortcut_menu_width),
                shortcutMenuHeight);
        // Spacing between the two sections is counted only when a notification section exists.
        int menuSpacing = hasNotifications ? getMenuSpacing() : 0;

        Size appContextMenuSize = new Size(shortcutMenuSize.getWidth(),
                shortcutMenuSize.getHeight() + notificationMenuSize.getHeight() + menuSpacing);
        RectF pageItemViewBoundingRectOnScreen =
                ComponentTransform.calculateComponentBoundingRectOnScreen(pageItemView);
        // Ratio of on-screen width to component width. Multiplying by it turns component sizes
        // into screen pixels: an item 100 wide drawn 150 pixels wide gives 1.5.
        float display2WorldScale = pageItemViewBoundingRectOnScreen.width()
                / pageItemView.getWidth();
        int pointerBaseToApexLength = menuView.calculatePointerBaseToApexLength();
        SizeF displaySize = new SizeF(mScene.getWidth(), mScene.getHeight());
        // The pointer length is added on both axes because the pointer may stick out on any side.
        SizeF estimatedMenuBoundsOnScreen = new SizeF(
                (appContextMenuSize.getWidth() + pointerBaseToApexLength) * display2WorldScale,
                (appContextMenuSize.getHeight() + pointerBaseToApexLength) * display2WorldScale);

        float pageItemCenterX = pageItemViewBoundingRectOnScreen.centerX();
        float pageItemCenterY = pageItemViewBoundingRectOnScreen.centerY();
        // item centre minus half its height is the item's top edge, so this is the space above the
        // item less dropTargetAnchorY. The three values that follow are the space below, left and
        // right, each less the display inset on that side.
        float heightAboveItem = pageItemCenterY
                - pageItemViewBoundingRectOnScreen.height() / 2
                - dropTargetAnchorY;
        float heightBelowItem = displaySize.getHeight() - DisplayData.getBottomInset()
                - pageItemCenterY
                - pageItemViewBoundingRectOnScreen.height() / 2;
        float widthToLeftOfItem = pageItemCenterX
                - DisplayData.getLeftInset()
                - pageItemViewBoundingRectOnScreen.width() / 2;
        float widthToRightOfItem = displaySize.getWidth() - DisplayData.getRightInset()
                - pageItemCenterX
                - pageItemViewBoundingRectOnScreen.width() / 2;

        // A side counts as overflowing when its margin is narrower than the item itself, meaning
        // the item sits at a screen edge.
        boolean leftIconOverflow = widthToLeftOfItem < pageItemViewBoundingRectOnScreen.width();
        boolean rightIconOverflow = widthToRightOfItem < pageItemViewBoundingRectOnScreen.width();

        boolean hasAvailableSpaceAbove = heightAboveItem >= estimatedMenuBoundsOnScreen.getHeight();
        boolean hasAvailableSpaceBelow = heightBelowItem >= estimatedMenuBoundsOnScreen.getHeight();
        boolean widthIsEnoughOnRight = widthToRightOfItem >= estimatedMenuBoundsOnScreen.getWidth();
        boolean widthIsEnoughOnLeft = widthToLeftOfItem >= estimatedMenuBoundsOnScreen.getWidth();
        boolean isWidgetType = item instanceof WidgetItem || item instanceof AdvWidgetItem;

        // A stage item in portrait always takes placement 0 (above), since the placement test
        // below is skipped.
        boolean isStageInPortrait = "stage".equals(item.getPageViewName())
                && !LayoutUtils.useLandscapeLayout(mScene);

        int preferredPlacement;
        // A placement other than above is tried when there is no room above, or when a non-widget
        // item touches a horizontal edge. Left wins if the menu fits there, left is at least as
        // wide as right, and the space exceeds menu width plus the edge margin; right is tested
        // the same way. Otherwise below is used when it fits, else widgets get 4 and other items
        // take the larger of above or below. Example: menu 300 wide, margin 16, 400 free on the
        // left and 200 on the right gives left, because 400 > 316.
        if (!isStageInPortrait && (!hasAvailableSpaceAbove
                || leftIconOverflow && !isWidgetType
                || rightIconOverflow && !isWidgetType)) {
            float edgeMargin = mContext.getResources().getDimension(R.dimen.app_shortcut_display_edge_margin);
            if (widthIsEnoughOnLeft && widthToLeftOfItem >= widthToRightOfItem
                    && widthToLeftOfItem > estimatedMenuBoundsOnScreen.getWidth() + edgeMargin) {
                preferredPlacement = 2;
            } else if (widthIsEnoughOnRight && widthToRightOfItem >= widthToLeftOfItem
                    && widthToRightOfItem > estimatedMenuBoundsOnScreen.getWidth() + edgeMargin) {
                preferredPlacement = 3;
            } else if (!hasAvailableSpaceBelow) {
                if (isWidgetType) {
                    //Only widgets will get here with the widget placement.
                    preferredPlacement = 4;
                } else if (heightAboveItem >= heightBelowItem) {
                    preferredPlacement = 0;
                } else {
                    preferredPlacement = 1;
                }
            } else {
                preferredPlacement = 1;
            }
        } else {
            preferredPlacement = 0;
        }

        int preferredNotificationMenuAlignment;
        if (hasNotifications) {
            // Same comparison as space above against space below. The notification section goes on
            // top (0) when more space lies below and at the bottom (1) otherwise; 3 marks that
            // there is none.
            boolean moreSpaceBelow =
                    pageItemCenterY - pageItemViewBoundingRectOnScreen.height() / 2 - dropTargetAnchorY <
                            mScene.getHeight() - DisplayData.getBottomInset() - pageItemCenterY -
                            pageItemViewBoundingRectOnScreen.height() / 2;
            preferredNotificationMenuAlignment = moreSpaceBelow ? 0 : 1;
        } else {
            preferredNotificationMenuAlignment = 3;
        }

        // 0 shows the collapsed bar and 1 the expanded, scrollable bar. The value decides which
        // container is made visible and how the scroll heights below are capped.
        int preferredShortcutActionBarStyle = menuView.getShortcutActionBarStyle();
        int maximumMenuHeightInWorld;
        // Screen-pixel height budget for the whole menu: the space below for placement 1, the
        // space above (less the anchor) for placement 0, and otherwise the full scene height
        // between the top and bottom insets.
        if (preferredPlacement == 1) {
            maximumMenuHeightInWorld = Math.round(mScene.getHeight() - DisplayData.getBottomInset()
                    - pageItemCenterY - pageItemViewBoundingRectOnScreen.height() / 2);
        } else if (preferredPlacement == 0) {
            maximumMenuHeightInWorld = Math.round(pageItemCenterY - pageItemViewBoundingRectOnScreen.height() / 2
                    - dropTargetAnchorY);
        } else {
            maximumMenuHeightInWorld = Math.round(mScene.getHeight() - DisplayData.getTopInset()
                    - DisplayData.getBottomInset());
        }

        menuView.mContextMenuPlacement = preferredPlacement;
        menuView.mNotificationMenuAlignment = preferredNotificationMenuAlignment;
        View actionBarContainer;
        // Only the container for the chosen style is shown; an unknown style is logged and neither
        // container is made visible.
        switch (preferredShortcutActionBarStyle) {
            case 0:
                actionBarContainer = actionBarView.findViewById(R.id.app_shortcut_collapsed_action_bar_view);
                actionBarView.setBackgroundResource(R.drawable.context_menu_top_bg);
                actionBarContainer.setVisibility(View.VISIBLE);
                break;
            case 1:
                actionBarContainer = actionBarView.findViewById(
                        R.id.app_shortcut_expanded_action_bar_container_scroll_view);
                actionBarView.setBackgroundResource(R.drawable.context_menu_expanded_bg);
                actionBarContainer.setVisibility(View.VISIBLE);
                break;
            default:
                Log.e("ShortcutActionBarView", "Action bar style value not supported.");
                break;
        }

        if (menuView.mModel.hasNotifications()) {
            // Alignment 0 inflates the stub above the shortcut menu and any other value the one
            // below it; inflating replaces the stub in the hierarchy.
            ViewStub notificationMenuStub = menuView.mNotificationMenuAlignment == 0
                    ? (ViewStub) menuView.findViewById(R.id.app_notification_menu_stub_top)
                    : (ViewStub) menuView.findViewById(R.id.app_notification_menu_stub_bottom);
            View notificationMenu = notificationMenuStub.inflate();
            int totalNumberOfNotificationEvents = menuView.mModel.getTotalNumberOfNotificationEvents();
            TextView headerCountView = (TextView) notificationMenu.findViewById(R.id.app_notification_header_count);
            String headerCount;
            // The count is shown only for more than one event, so 3 events show "3" and a single
            // event shows an empty header count.
            if (totalNumberOfNotificationEvents > 1) {
                headerCount = String.format(Locale.getDefault(), "%d",
                        Integer.valueOf(totalNumberOfNotificationEvents));
            } else {
                headerCount = "";
            }
            headerCountView.setText(headerCount);
            headerCountView.setTextColor(menuView.mModel.getNotificationColor());
            LinearLayout notificationContainer =
                    (LinearLayout) notificationMenu.findViewById(R.id.app_notification_container);
            notificationContainer.requestDisallowInterceptTouchEvent(true);
            NotificationData notificationData = menuView.mModel.getNotificationData();
            // A single notification row is built from the model's current notification data, and
            // only if the inflated root is a NotificationItemContainerView. This manager is passed
            // in so clicks and swipe dismissals arrive at its callbacks.
            View notificationItemView = LayoutInflater.from(menuView.getContext())
                    .inflate(R.layout.app_notification, notificationContainer, false);
            if (notificationItemView instanceof NotificationItemContainerView) {
                menuView.updateNotificationItemView((NotificationItemContainerView) notificationItemView,
                        notificationData, this);
                notificationContainer.addView(notificationItemView);
            }
        }

        // In collapsed style the shortcut rows are built, and their scroll view is capped when
        // they would not fit. The budget is the maximum height less the scaled action bar,
        // pointer, notification section and spacing. Example at scale 1.5: 800 − 72 − 15 − 300 −
        // 12 = 401 against 6 × 56 × 1.5 = 504, so the height becomes round(401 / 1.5) = 267.
        if (preferredShortcutActionBarStyle != 1) {
            menuView.createShortcutItems(mPackageHandler, addItemListener, arePageEditsEnabled, mIconNormalizer);
            Resources res = menuView.getResources();
            float actionBarHeight = res.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height)
                    * display2WorldScale;
            float notificationMenuHeight = notificationMenuSize.getHeight() * display2WorldScale;
            float spacing = menuView.mModel.hasNotifications()
                    ? res.getDimensionPixelSize(R.dimen.app_context_menus_spacing) * display2WorldScale : 0f;
            float availableShortcutsHeight = maximumMenuHeightInWorld - actionBarHeight
                    - menuView.getPointerContributionToMenuHeightOnScreen(display2WorldScale)
                    - notificationMenuHeight - spacing;
            int rowHeight = res.getDimensionPixelSize(R.dimen.app_shortcut_icon_size)
                    + 2 * res.getDimensionPixelSize(R.dimen.app_shortcut_padding);
            float shortcutsHeight = menuView.mModel.getMaximumNumberOfShortcuts() * rowHeight * display2WorldScale;
            ScrollView shortcutScrollView =
                    (ScrollView) menuView.findViewById(R.id.app_shortcut_container_scroll_view);
            if (availableShortcutsHeight < shortcutsHeight) {
                shortcutScrollView.setVerticalScrollBarEnabled(true);
                shortcutScrollView.getLayoutParams().height =
                        Math.round(availableShortcutsHeight / display2WorldScale);
            }
            shortcutScrollView.setVisibility(View.VISIBLE);
        }
        // In expanded style the action bar itself scrolls, so its budget excludes only the
        // notification section, spacing and pointer. With no space left the bar is hidden; with
        // less space than the whole shortcut menu needs, it is capped and its scroll bar enabled.
        if (preferredShortcutActionBarStyle == 1) {
            float spacing = menuView.mModel.hasNotifications()
                    ? menuView.getResources().getDimensionPixelSize(R.dimen.app_context_menus_spacing)
                            * display2WorldScale : 0f;
            float availableActionBarHeight = maximumMenuHeightInWorld
                    - notificationMenuSize.getHeight() * display2WorldScale - spacing
                    - menuView.getPointerContributionToMenuHeightOnScreen(display2WorldScale);
            ScrollView actionBarScrollView = (ScrollView) menuView.findViewById(
                    R.id.app_shortcut_expanded_action_bar_container_scroll_view);
            if (availableActionBarHeight > 0f) {
                if (availableActionBarHeight < shortcutMenuSize.getHeight() * display2WorldScale) {
                    actionBarScrollView.setVerticalScrollBarEnabled(true);
                    actionBarScrollView.getLayoutParams().height =
                            Math.round(availableActionBarHeight / display2WorldScale);
                }
                actionBarScrollView.setVisibility(View.VISIBLE);
            } else {
                actionBarScrollView.setVisibility(View.GONE);
            }
        }

        int actionBarResourceId;
        // The arrow image sits on the side facing the item: above uses the bottom arrow, below and
        // widget use the top arrow, left uses the end arrow and right the start arrow. An invalid
        // value falls back to the bottom arrow and is reported as a non-fatal exception.
        switch (preferredPlacement) {
            case 0:
                actionBarResourceId = R.id.app_shortcut_menu_arrow_image_view_bottom;
                break;
            case 1:
            case 4:
                actionBarResourceId = R.id.app_shortcut_menu_arrow_image_view_top;
                break;
            case 2:
                actionBarResourceId = R.id.app_shortcut_menu_arrow_image_view_end;
                break;
            case 3:
                actionBarResourceId = R.id.app_shortcut_menu_arrow_image_view_start;
                break;
            default:
                actionBarResourceId = R.id.app_shortcut_menu_arrow_image_view_bottom;
                RuntimeException e = new IllegalArgumentException("App context menu placement is invalid, "
                        + preferredPlacement);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                break;
        }
        menuView.mPointerArrow = (ImageView) menuView.findViewById(actionBarResourceId);

        // The wrapper takes the parent's depth and is then grown by the pointer length along the
        // axis where the arrow is drawn.
        LayoutUtils.enable3dDrawing(mViewWrapper);
        mScene.addChild(mViewWrapper);
        mViewWrapper.setWorldZ(parent.getWorldZ());
        // Make room for the pointer on the side where it is drawn.
        if (isPlacementAboveOrBelow(preferredPlacement) || preferredPlacement == 4) {
            mViewWrapper.setSize(mViewWrapper.getWidth(), mViewWrapper.getHeight() + pointerBaseToApexLength);
        } else {
            mViewWrapper.setSize(mViewWrapper.getWidth() + pointerBaseToApexLength, mViewWrapper.getHeight());
        }
        RectF parentRect = ComponentTransform.calculateComponentBoundingRectOnScreen(parent);
        int rotationAngle;
        // Each placement maps to a rotation of the arrow bitmap: 0 above, 180 below or widget, 270
        // left, 90 right.
        switch (preferredPlacement) {
            case 0:
                rotationAngle = 0;
                break;
            case 1:
            case 4:
                rotationAngle = 180;
                break;
            case 2:
                rotationAngle = 270;
                break;
            case 3:
                rotationAngle = 90;
                break;
            default:
                RuntimeException e = new IllegalArgumentException("App context menu placement is invalid, "
                        + preferredPlacement);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                rotationAngle = 0;
                break;
        }
        Drawable pointerImageDrawable = menuView.mPointerArrow.getDrawable();
        // The drawable is replaced by a rotated copy only when it is a BitmapDrawable; other
        // drawable types keep their original orientation.
        if (pointerImageDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) pointerImageDrawable).getBitmap();
            Bitmap rotatedBitmap = BitmapUtils.createRotatedBitmap(
                    bitmap,
                    rotationAngle == 90 || rotationAngle == 270 ? bitmap.getWidth() : bitmap.getHeight(),
                    rotationAngle);
            menuView.mPointerArrow.setImageBitmap(rotatedBitmap);
        }

        componentToPlaceMenuNextTo = getPlacementReferenceView(pageItemView);
        RectF referenceRect = ComponentTransform.calculateComponentBoundingRectOnScreen(componentToPlaceMenuNextTo);

        float pageItemX = pageItemView.getX();
        // hMultiplier is the item's X divided by the reference's on-screen width. It shifts the
        // horizontal anchor to 0.5 − hMultiplier when calculateHorizontalMultiplier below is true.
        float hMultiplier = pageItemX / referenceRect.width();
        float pageItemCentreInScreenCvs = pageItemViewBoundingRectOnScreen.centerY();
        if (componentToPlaceMenuNextTo instanceof Image) {
            // Use the exact position of the icon image within the item view.
            pageItemCentreInScreenCvs = pageItemViewBoundingRectOnScreen.centerY()
                    + componentToPlaceMenuNextTo.getY() * display2WorldScale;
        }
        // The item centre relative to the middle of the full display, bars included: positive
        // means below the middle. Dividing by the scaled reference height gives vMultiplier.
        float pivotPointOnReferenceViewY = pageItemCentreInScreenCvs
                - DisplayData.getDisplaySizeIncludingBars().y / 2f;
        float vMultiplier = pivotPointOnReferenceViewY / (referenceRect.height() * display2WorldScale);

        // True when |X| plus half the item width is under half the menu width. Example: X −40,
        // width 100 and menu 300 give 90 < 150, so the menu is centred on the shifted anchor
        // instead of edge-aligned.
        boolean calculateHorizontalMultiplier = Math.abs(pageItemX) +
                pageItemView.getWidth() / 2f < appContextMenuSize.getWidth() / 2f;
        float pivotViewHeight = pageItemView.getHeight() * display2WorldScale;
        float pivotViewHeightInWorld = appContextMenuSize.getHeight() * display2WorldScale;
        float pivotDistanceFromCenter = Math.abs(pivotPointOnReferenceViewY) + pivotViewHeight / 2f;
        //Needed when placing menu to the right or left of the PageItemView if the menu is
        //taller than the reference view and the parent together
        boolean menuTallerThanReferences = isPlacementLeftOrRight(preferredPlacement)
                && pivotViewHeightInWorld > Math.abs(referenceRect.centerY() - parentRect.centerY())
                        + referenceRect.height() / 2f + parentRect.height() / 2f;
        // The vertical multiplier is used when the item's distance from the screen middle plus
        // half its height fits within half the menu height, or when the menu is taller than
        // reference and parent together.
        boolean calculateVerticalMultiplier = pivotDistanceFromCenter <= pivotViewHeightInWorld / 2f
                || menuTallerThanReferences;

        float horizontalOffset;
        float horizontalAlignment;
        // A menu no wider than the item is centred. Otherwise an item with positive X aligns the
        // ends and any other item aligns the starts. In landscape, a ±0.1 offset is added, and it
        // only affects the left and right placements.
        if (appContextMenuSize.getWidth() <= pageItemView.getWidth()) {
            horizontalAlignment = 0.5f;
            horizontalOffset = 0f;
        } else if (pageItemX > 0f) {
            horizontalOffset = LayoutUtils.isLandscapeOrientation(mContext) ? -0.1f : 0f;
            horizontalAlignment = 1f;
        } else if (LayoutUtils.isLandscapeOrientation(mContext)) {
            horizontalOffset = 0.1f;
            horizontalAlignment = 0f;
        } else {
            horizontalAlignment = 0f;
            horizontalOffset = 0f;
        }
        float verticalAlignment;
        // A menu no taller than the item is centred; otherwise it is end-aligned when the item
        // sits below the display middle and start-aligned above it.
        if (appContextMenuSize.getHeight() <= pageItemView.getHeight()) {
            verticalAlignment = 0.5f;
        } else if (pivotPointOnReferenceViewY >= 0f) {
            verticalAlignment = 1f;
        } else {
            verticalAlignment = 0f;
        }
        float pointerOffsetHorizontally = 0f; //Offset used for horizontal pointer offset.
        float pointerOffsetVertically = 0f; //Offset used for vertical pointer offset.
        boolean adjustedForActionBarMenuOverlap = false;
        boolean pointerBelow = false;
        switch (preferredPlacement) {
            case 0:
                if (calculateHorizontalMultiplier) {
                    Layouter.place(
                            mViewWrapper,
                            0.5f,
                            1f,
                            componentToPlaceMenuNextTo,
                            0.5f - hMultiplier,
                            0f);
                } else {
                    Layouter.place(
                            mViewWrapper,
                            horizontalAlignment,
                            1f,
                            componentToPlaceMenuNextTo,
                            horizontalAlignment,
                            0f);
                }
                // The X pivot is moved by the horizontal distance between wrapper centre and item
                // centre, so the reveal outline grows from the pointer rather than the menu
                // centre.
                pointerOffsetHorizontally = getPointerHorizontalOffset(preferredPlacement, pageItemView);
                menuView.setPivotX(menuView.getWidth() / 2f - pointerOffsetHorizontally);
                break;
            case 1:
                if (calculateHorizontalMultiplier) {
                    Layouter.place(
                            mViewWrapper,
                            0.5f,
                            0f,
                            componentToPlaceMenuNextTo,
                            0.5f - hMultiplier,
                            1f);
                } else {
                    Layouter.place(
                            mViewWrapper,
                            horizontalAlignment,
                            0f,
                            componentToPlaceMenuNextTo,
                            horizontalAlignment,
                            1f);
                }
                pointerOffsetHorizontally = getPointerHorizontalOffset(preferredPlacement, pageItemView);
                menuView.setPivotX(menuView.getWidth() / 2f - pointerOffsetHorizontally);
                // The Y pivot equals the pointer length, so the reveal rectangle in
                // MenuPlacementBelowUpdateListener starts just past the arrow.
                menuView.setPivotY(pointerBaseToApexLength);
                if (pageItemView instanceof IconLabelView) {
                    // If the pointer is below the itemViews icon, make sure the
                    // arrowhead isn't covered by the label.
                    Image labelView = ((IconLabelView) pageItemView).getLabelView();
                    if (labelView != null) {
                        float labelViewHeight = labelView.getHeight();
                        mViewWrapper.move(0, labelViewHeight);
                    }
                }
                menuView.mPointerAttachedToActionBar = true;
                break;
            case 2:
                if (calculateVerticalMultiplier) {
                    Layouter.place(
                            mViewWrapper,
                            1f,
                            0.5f,
                            componentToPlaceMenuNextTo,
                            0f + horizontalOffset,
                            0.5f - vMultiplier);
                } else {
                    Layouter.place(
                            mViewWrapper,
                            1f,
                            verticalAlignment,
                            componentToPlaceMenuNextTo,
                            0f + horizontalOffset,
                            verticalAlignment);
                }
                // For side placements the Y pivot sits at the pointer: half the height less the
                // vertical offset measured at the reference's middle.
                pointerOffsetVertically =
                        getPointerVerticalOffset(preferredPlacement, pageItemView, 0.5f);
                menuView.setPivotY(menuView.getHeight() / 2f - pointerOffsetVertically);
                break;
            case 3:
                if (calculateVerticalMultiplier) {
                    Layouter.place(
                            mViewWrapper,
                            0f,
                            0.5f,
                            componentToPlaceMenuNextTo,
                            1f + horizontalOffset,
                            0.5f - vMultiplier);
                } else {
                    Layouter.place(
                            mViewWrapper,
                            0f,
                            verticalAlignment,
                            componentToPlaceMenuNextTo,
                            1f + horizontalOffset,
                            verticalAlignment);
                }
                pointerOffsetVertically =
                        getPointerVerticalOffset(preferredPlacement, pageItemView, 0.5f);
                // For placement to the right, the X pivot equals the pointer length, which is
                // where MenuPlacementRightUpdateListener begins its rectangle.
                menuView.setPivotX(menuView.calculatePointerBaseToApexLength());
                menuView.setPivotY(menuView.getHeight() / 2f - pointerOffsetVertically);
                break;
            case 4: {
                // Place the widget menu at the bottom of the available space below the reference view.
                float spaceBelowReference = mScene.getHeight() - DisplayData.getBottomInset() - referenceRect.bottom;
                // In landscape the page indicator size is kept clear of the free space. Dividing
                // by the scale turns screen pixels into the component units that move expects.
                float moveDown = (LayoutUtils.useLandscapeLayout(mScene)
                        ? spaceBelowReference
                                - mContext.getResources().getDimensionPixelSize(R.dimen.page_indicator_size)
                        : spaceBelowReference) / display2WorldScale;
                if (calculateHorizontalMultiplier) {
                    Layouter.place(
                            mViewWrapper,
                            0.5f,
                            1f,
                            componentToPlaceMenuNextTo,
                            0.5f - hMultiplier,
                            1f);
                } else {
                    Layouter.place(
                            mViewWrapper,
                            horizontalAlignment,
                            1f,
                            componentToPlaceMenuNextTo,
                            horizontalAlignment,
                            1f);
                }
                mViewWrapper.move(0f, moveDown);
                // The widget menu reveals from just below the arrow and from its horizontal
                // centre.
                menuView.setPivotY(menuView.calculatePointerBaseToApexLength());
                menuView.setPivotX(menuView.getWidth() / 2f);
                break;
            }
            default:
                RuntimeException e = new IllegalArgumentException("App context menu placement is invalid, "
                        + preferredPlacement);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                break;
        }
        //Remove the overlap between pointer and menus if needed.
        if (isPlacementLeftOrRight(preferredPlacement)) {
            // With a notification section, the pointer is measured at the fraction of height where
            // the two sections meet. That fraction is (notification height + half spacing) /
            // wrapper height, flipped for bottom alignment: 300, 12 and 700 give 306 / 700 ≈
            // 0.437, or 0.563 when bottom-aligned.
            if (alignmentAllowsMenuGap(preferredNotificationMenuAlignment)) {
                float hOrVPercentage;
                if (!alignmentAllowsMenuGap(preferredNotificationMenuAlignment)) {
                    hOrVPercentage = Float.MIN_VALUE;
                } else {
                    hOrVPercentage = (notificationMenuSize.getHeight() + getMenuSpacing() / 2f)
                            / mViewWrapper.getHeight();
                    if (preferredNotificationMenuAlignment != 0) {
                        hOrVPercentage = 1f - hOrVPercentage;
                    }
                }

                float pointerBaseLength = menuView.calculatePointerBaseLength();
                Resources res = mContext.getResources();
                // menuMinBottom is the header height plus half the spacing, less half the pointer
                // base. A pointer closer to the seam than that is pushed clear. Example: header 48
                // and spacing 12 give 54, minus 12 gives 42; with the pointer 30 away at scale
                // 1.5, the wrapper moves round(12 × 1.5) = 18 away from it.
                float menuHeight = res.getDimensionPixelSize(R.dimen.app_notification_header_height)
                        + getMenuSpacing() / 2f;
                float halfPointerBaseLength = pointerBaseLength / 2f;
                float menuMinBottom = menuHeight - halfPointerBaseLength;
                float pointerY = getPointerVerticalOffset(preferredPlacement, pageItemView, hOrVPercentage);
                pointerBelow = pointerY < 0;
                if (Math.abs(pointerY) < menuMinBottom) {
                    int movePixels = Math.round((menuMinBottom - Math.abs(pointerY)) * display2WorldScale);
                    if (pointerY >= 0) {
                        mViewWrapper.move(0f, movePixels);
                        pointerOffsetVertically += movePixels;
                    } else {
                        mViewWrapper.move(0f, -movePixels);
                        pointerOffsetVertically -= movePixels;
                        menuView.mPointerAttachedToActionBar = true;
                    }
                    adjustedForActionBarMenuOverlap = true;
                } else if (pointerBelow) {
                    boolean topAligned = preferredNotificationMenuAlignment == 0;
                    boolean ignoreHeaderOverlapCheck = preferredShortcutActionBarStyle == 1 && topAligned;
                    if (!ignoreHeaderOverlapCheck) {
                        float maxPointerMenuOverlap = (topAligned ?
                                res.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height) :
                                res.getDimensionPixelSize(R.dimen.app_notification_header_height))
                                + getMenuSpacing() / 2f;
                        int movePixels = moveMenuToRemovePointerHeaderOverlapIfNeeded(Math.abs(pointerY),
                                maxPointerMenuOverlap - halfPointerBaseLength,
                                maxPointerMenuOverlap + halfPointerBaseLength, menuView);
                        if (movePixels != 0) {
                            pointerOffsetVertically += movePixels;
                            adjustedForActionBarMenuOverlap = true;
                        }
                    }
                }
            } else {
                // Without a notification section, the pointer is treated as lying below the seam
                // for the expanded-style flag logic further down.
                pointerBelow = true;
            }
            // If nothing has moved the menu yet, the pointer is measured at the top edge (fraction
            // 0) against the top header. That header is the action bar when notifications are at
            // the bottom or absent, and the notification header when they are on top.
            if (!adjustedForActionBarMenuOverlap) {
                boolean actionBarOnTop = preferredNotificationMenuAlignment == 1
                        || preferredNotificationMenuAlignment == 3;
                if (!(preferredShortcutActionBarStyle == 1 && actionBarOnTop)) {
                    Resources res = mContext.getResources();
                    int headerHeight = actionBarOnTop
                            ? res.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height)
                            : res.getDimensionPixelSize(R.dimen.app_notification_header_height);
                    int pointerBaseLength = menuView.calculatePointerBaseLength();
                    float halfPointerBaseLength = pointerBaseLength / 2f;
                    int movePixels = moveMenuToRemovePointerHeaderOverlapIfNeeded(
                            Math.abs(getPointerVerticalOffset(preferredPlacement, pageItemView, 0f)),
                            headerHeight - halfPointerBaseLength,
                            headerHeight + halfPointerBaseLength, menuView);
                    if (movePixels != 0) {
                        pointerOffsetVertically += movePixels;
                        adjustedForActionBarMenuOverlap = true;
                    }
                }
            }
        }
        Layouter.snapToPixel(mViewWrapper);
        boolean requiresPointerUpdate = false;
        // With the expanded bar, mPointerAttachedToActionBar is set when the arrow falls on the
        // action-bar side: always without notifications or for widgets, above with top alignment,
        // below with bottom alignment, and for sides when pointerBelow matches top alignment. It
        // must be set before updatePointerColor runs.
        if (preferredShortcutActionBarStyle == 1) {
            if (!menuView.mModel.hasNotifications()) {
                requiresPointerUpdate = true;
            } else {
                switch (menuView.mContextMenuPlacement) {
                    case 0:
                        requiresPointerUpdate = menuView.mNotificationMenuAlignment == 0;
                        break;
                    case 1:
                        requiresPointerUpdate = menuView.mNotificationMenuAlignment == 1;
                        break;
                    case 2:
                    case 3: {
                        boolean topAligned = menuView.mNotificationMenuAlignment == 0;
                        requiresPointerUpdate = pointerBelow == topAligned;
                        break;
                    }
                    case 4:
                        requiresPointerUpdate = true;
                        break;
                    default:
                        RuntimeException e = new IllegalArgumentException("App context menu placement is invalid, "
                                + menuView.mContextMenuPlacement);
                        TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                        break;
                }
            }
        }
        if (requiresPointerUpdate) {
            menuView.mPointerAttachedToActionBar = true;
        }
        menuView.updatePointerColor();

        // After any overlap shift, the Y pivot is recomputed from the updated offset so the reveal
        // starts at the arrow's new position.
        if (adjustedForActionBarMenuOverlap) {
            menuView.setPivotY(menuView.getHeight() / 2f - pointerOffsetVertically);
        }

        // The arrow is offset through padding of twice the offset on one side. The horizontal part
        // goes to start padding when the item X is positive and to right padding otherwise. The
        // vertical part goes to top when the offset is negative and to bottom otherwise, so an
        // offset of −20 gives top padding 40.
        float pointerOffsetHorizontallyFinal = Math.abs(pointerOffsetHorizontally);
        float pointerOffsetVerticallyFinal = Math.abs(pointerOffsetVertically);
        boolean pointerVerticalToReferenceView = pointerOffsetVertically < 0;
        int startPadding = 0;
        int right = 0;
        if (pageItemX > 0) {
            startPadding += 2 * Math.round(pointerOffsetHorizontallyFinal);
        } else {
            right += 2 * Math.round(pointerOffsetHorizontallyFinal);
        }
        int top = 0;
        int bottom = 0;
        if (pointerVerticalToReferenceView) {
            top += 2 * Math.round(pointerOffsetVerticallyFinal);
        } else {
            bottom += 2 * Math.round(pointerOffsetVerticallyFinal);
        }
        menuView.mPointerArrow.setPadding(startPadding, top, right, bottom);
        menuView.mPointerArrow.setVisibility(View.VISIBLE);

        // The reveal uses the wrapper's final size, which includes the pointer length added
        // earlier.
        startAnimation(menuView,
                new SizeF(mViewWrapper.getWidth(), mViewWrapper.getHeight()),
                pointerBaseToApexLength, preferredPlacement, true);

        // The tracking session begun here is stopped in removeMenuFromSceneIfNeeded, but only when
        // the wrapper was actually removed.
        IddTracking.startSessionForComponent("context_menu");
        IddTracking.trackAction(
                IddTracking.getTrackingComponent(item.getPageViewName()),
                "open_context_menu",
                new TrackingTarget(item, model.getMaximumNumberOfShortcuts(), hasNotifications ? 1 : 0),
                "context_menu");

        return true;
    }

    /**
     * Stays true while a close animation runs, because the wrapper is cleared only when removal
     * happens.
     */
    public boolean isMenuOpen() {
        return mViewWrapper != null;
    }

    private int getMenuSpacing() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.app_context_menus_spacing);
    }

    /**
     * Scans every row in the notification container; false when no menu or no notification section
     * exists.
     */
    boolean isDraggingNotificationItemView() {
        if (mViewWrapper == null) {
            return false;
        }
        LinearLayout notificationContainer =
                (LinearLayout) mViewWrapper.getView().findViewById(R.id.app_notification_container);
        if (notificationContainer != null) {
            int count = notificationContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = notificationContainer.getChildAt(i);

                if (child instanceof NotificationItemContainerView
                        && ((NotificationItemContainerView) child).mDragging) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An animated close while an open animation runs, or a non-animated close, takes the direct
     * path: cancel, then remove. A second animated close during a close returns false. Otherwise
     * the view is torn down and a close animation starts, and MenuAnimation removes the wrapper
     * when it ends. The result is true when a close animation started or the wrapper was removed.
     */
    public boolean closeMenuIfNeeded(boolean animatedClose) {
        if (animatedClose && !(mAnimation != null && mAnimation.openAnimation)) {
            if (mAnimation != null && !mAnimation.openAnimation) {
                // Already closing.
                return false;
            }
            if (mViewWrapper != null) {
                AppContextMenuView menuView =
                        (AppContextMenuView) mViewWrapper.getView().findViewById(R.id.app_context_menu_view);
                menuView.tearDownView();

                int menuPlacement = menuView.getMenuPlacement();

                Component child = mViewWrapper;
                SizeF componentSize = new SizeF(child.getWidth(), child.getHeight());
                int pointerBaseToApexLength = menuView.calculatePointerBaseToApexLength();
                startAnimation(menuView, componentSize, pointerBaseToApexLength, menuPlacement, false);
                return true;
            }
            return false;
        }

        // Cancelling fires onAnimationCancel, which sets wasCanceled, so the following
        // onAnimationEnd skips its own removal; mAnimation is cleared here as well.
        if (isAnimationRunning()) {
            mAnimation.animatorSet.cancel();
            mAnimation = null;
        }
        return removeMenuFromSceneIfNeeded();
    }

    /**
     * Each notification row has its running animator cancelled and its listener and data cleared,
     * so no callbacks reach the manager after removal. The wrapper is shrunk to zero, removed and
     * nulled. Pending refresh messages are dropped so a queued refresh never runs against a closed
     * menu.
     */
    final boolean removeMenuFromSceneIfNeeded() {
        boolean removed = false;
        if (mViewWrapper != null) {
            LinearLayout notificationContainer =
                    (LinearLayout) mViewWrapper.getView().findViewById(R.id.app_notification_container);
            if (notificationContainer != null) {
                int count = notificationContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = notificationContainer.getChildAt(i);
                    if (child instanceof NotificationItemContainerView) {
                        NotificationItemContainerView notificationItemContainerView =
                                ((NotificationItemContainerView) child);
                        if (notificationItemContainerView.isAnimationOngoing()) {
                            notificationItemContainerView.mAnimator.cancel();
                            notificationItemContainerView.mAnimator = null;
                        }
                        notificationItemContainerView.setNotificationItemListener(null);
                        notificationItemContainerView.setNotificationData(null);
                    }
                }
            }
            ((AppContextMenuView) mViewWrapper.getView().findViewById(R.id.app_context_menu_view)).tearDownView();
            mViewWrapper.setWidth(0);
            mViewWrapper.setHeight(0);
            removed = mViewWrapper.removeFromScene();
            mViewWrapper = null;
            mHandler.removeCallbacksAndMessages(null);
            if (removed) {
                IddTracking.stopSessionForComponent("context_menu");
            }
        }
        return removed;
    }

    /**
     * Moves the wrapper only when pointerY lies strictly between the two bounds, by pointerY minus
     * the lower bound. Example: bounds 30 and 54 with pointerY 40 move it 10 and return 10. A
     * pointer at or below the lower bound only sets the attached flag; at or above the upper bound
     * nothing changes and 0 is returned.
     */
    private int moveMenuToRemovePointerHeaderOverlapIfNeeded(float pointerY,
            float headerMenuMarginMinBound,
            float headerMenuMarginMaxBound, AppContextMenuView menuView) {
        int movePixels = 0;
        if (headerMenuMarginMinBound < pointerY && pointerY < headerMenuMarginMaxBound) {
            movePixels = Math.round(pointerY - headerMenuMarginMinBound);
            mViewWrapper.move(0f, movePixels);
            menuView.mPointerAttachedToActionBar = true;
        } else {
            if (pointerY < headerMenuMarginMaxBound) {
                menuView.mPointerAttachedToActionBar = true;
            }
        }
        return movePixels;
    }

    /**
     * The icon image is the reference when the item is an IconLabelView that has one; any other
     * view is its own reference.
     */
    private static Component getPlacementReferenceView(PageItemView pageItemView) {
        Component view = pageItemView;
        if (pageItemView instanceof IconLabelView) {
            Image image = ((IconLabelView) pageItemView).getImage();
            if (image != null) {
                view = image;
            }
        }
        return view;
    }

    /**
     * Get y-offset of pointer position relative to the referenceView position depending on menu placement.
     * @param menuPlacement where the menu is placed relative to the reference view.
     * @param referenceView the anchor where the pointer will point to.
     * @param verticalAlignment {@link Layouter#place(Component, float, float, Component, float, float)}
     * @return the y-offset of pointer position relative to the referenceView position.
     */
    private float getPointerVerticalOffset(int menuPlacement, PageItemView referenceView,
            float verticalAlignment) {
        // Only side placements have a vertical pointer offset; above and below return 0.
        // Icon-label items are measured from their icon image.
        float pointerOffsetVertically = 0;
        if (isPlacementLeftOrRight(menuPlacement)) {
            if (referenceView instanceof IconLabelView) {
                Image iconImageView = ((IconLabelView) referenceView).getImage();
                pointerOffsetVertically = Layouter.measureBetweenY(
                        iconImageView,
                        mViewWrapper,
                        verticalAlignment);
            } else {
                pointerOffsetVertically = Layouter.measureBetweenY(referenceView, mViewWrapper, verticalAlignment);
            }
        }
        return pointerOffsetVertically;
    }

    /**
     * World-space distance from the item's centre to the wrapper's centre, positive when the
     * wrapper lies to the right. Side placements return 0.
     */
    private float getPointerHorizontalOffset(int menuPlacement, PageItemView referenceView) {
        float pointerOffsetHorizontally = 0f;
        if (isPlacementAboveOrBelow(menuPlacement)) {
            Component childView = mViewWrapper;
            float viewX = referenceView.getWorldX() + referenceView.getPointX(0.5f, 0);
            float childX = childView.getWorldX() + childView.getPointX(0.5f, 0);
            pointerOffsetHorizontally = childX - viewX;
        }
        return pointerOffsetHorizontally;
    }

    @Override
    public void onNotificationFullRefresh(List<StatusBarNotification> currentNotifications) {
        // Ignore.
    }

    /**
     * Posted and removed notifications only queue a delayed refresh, and only while a menu exists.
     */
    @Override
    public void onNotificationPosted(UserPackage userPackage,
            NotificationKeyData notificationKeyData, boolean isUpdate) {
        if (isMenuOpen()) {
            updateNotificationMenuIfNeededAsync(userPackage);
        }
    }

    @Override
    public void onNotificationRemoved(UserPackage userPackage,
            NotificationKeyData notificationKeyData) {
        if (isMenuOpen()) {
            updateNotificationMenuIfNeededAsync(userPackage);
        }
    }

    /**
     * Entries whose key matches are dropped from the model first, so the menu updates even when
     * the listener service is not connected. If rows remain, the section is resized; otherwise it
     * collapses with animation. The system notification is cancelled last, when a listener
     * instance is connected.
     */
    @Override
    public void onNotificationSwipeDismissGesture(NotificationData notificationData) {
        if (!isMenuOpen()) {
            return;
        }

        AppContextMenuModel model = getModel();
        if (model == null) {
            return;
        }
        AppContextMenuView appContextMenuView =
                (AppContextMenuView) mViewWrapper.getView().findViewById(R.id.app_context_menu_view);
        int previousHeight = appContextMenuView.calculateNotificationContainerHeight();
        String key = notificationData.key;
        for (Iterator<NotificationData> iterator =
                model.mNotificationDataList.iterator(); iterator.hasNext(); ) {
            NotificationData data = iterator.next();
            if (data.key.equals(key)) {
                iterator.remove();
            }
        }
        if (model.hasNotifications()) {
            appContextMenuView.refreshNotificationMenu(
                    previousHeight,
                    appContextMenuView.calculateNotificationContainerHeight(),
                    this,
                    true);
        } else {
            animateRemovalOfNotificationMenu(appContextMenuView);
        }

        String channelId = "notification";
        String channelExtra = "undefined";
        if (notificationData.channelId != null) {
            channelExtra = notificationData.channelId;
        }

        IddTracking.trackAction("context_menu", "swipe_dismiss",
                new TrackingTarget.Builder(channelId, channelExtra).mTrackingTarget, "context_menu");

        NotificationListener notificationListener =
                NotificationListener.getInstanceIfConnected();
        if (notificationListener != null) {
            notificationListener.cancelNotification(notificationData.key);
        }
    }

    /**
     * Collapses the notification section in 300 ms by sliding the shortcut menu over it, then
     * shrinks the wrapper to match. Nothing happens when either section view is missing or the
     * alignment is neither top nor bottom.
     */
    private void animateRemovalOfNotificationMenu(
            final AppContextMenuView appContextMenuView) {
        final ViewWrapper viewWrapper = mViewWrapper;
        final View shortcutMenuView =
                appContextMenuView.findViewById(R.id.app_shortcut_menu_view);
        final View notificationMenuView =
                appContextMenuView.findViewById(R.id.app_notification_menu);

        boolean topAligned = appContextMenuView.mNotificationMenuAlignment == 0;
        boolean bottomAligned = appContextMenuView.mNotificationMenuAlignment == 1;
        boolean notificationMenuPlacementValidForAnimation = topAligned || bottomAligned;
        if (notificationMenuView == null || shortcutMenuView == null
                || !notificationMenuPlacementValidForAnimation) {
            return;
        }

        // The removed height is the measured notification section plus the spacing between the two
        // sections.
        int heightToRemove = notificationMenuView.getMeasuredHeight()
                + appContextMenuView.getResources().getDimensionPixelSize(R.dimen.app_context_menus_spacing);
        int shortcutActionBarStyle = appContextMenuView.getShortcutActionBarStyle();
        if (shortcutActionBarStyle == 1) {
            appContextMenuView.mPointerAttachedToActionBar = true;
        }
        boolean shouldMoveUpOrDown = false;
        boolean placedLeftOrRight = appContextMenuView.mContextMenuPlacement == 3
                || appContextMenuView.mContextMenuPlacement == 2;
        float pointerAttachedToActionBarOffsetY = 0;
        if (placedLeftOrRight) {
            float adjustedHeightToRemove = heightToRemove;
            float pointerHeightToPointerWorldPositionYWhileNotificationMenuHasHeight =
                    Math.abs(viewWrapper.getWorldY() + viewWrapper.getPointY(0f, 0)
                            - appContextMenuView.mPointerWorldPositionY);
            // For side placements with notifications at the bottom, the removal is limited so the
            // menu top stays at least the minimum margin from the pointer. Example: 300 to remove,
            // pointer 250 from the top, margin 40 gives an allowed 210, so the offset is −90 and
            // 210 is removed.
            if (bottomAligned) {
                float minAllowedDistance = Math.abs(
                        pointerHeightToPointerWorldPositionYWhileNotificationMenuHasHeight -
                        appContextMenuView.getResources().getDimensionPixelSize(
                        R.dimen.app_context_menu_top_to_pointer_minimum_margin));
                if (adjustedHeightToRemove > minAllowedDistance) {
                    pointerAttachedToActionBarOffsetY = minAllowedDistance - adjustedHeightToRemove;
                    adjustedHeightToRemove += pointerAttachedToActionBarOffsetY;
                }
            }
            // With the collapsed bar, an extra offset is added when the shrunken menu would leave
            // the arrow's base across the action-bar edge. The flag records whether the arrow ends
            // up on the action bar.
            if (shortcutActionBarStyle != 1) {
                int shortcutActionBarHeight = appContextMenuView.getResources()
                        .getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height);
                float pointerHeightFromBaseline = bottomAligned
                        ? pointerHeightToPointerWorldPositionYWhileNotificationMenuHasHeight - shortcutActionBarHeight
                        : shortcutActionBarHeight + heightToRemove
                                - pointerHeightToPointerWorldPositionYWhileNotificationMenuHasHeight;
                float halfPointerBaseLength = appContextMenuView.calculatePointerBaseLength() / 2f;
                float maxPointerOverlapWithShortcutMenuActionBar = pointerHeightFromBaseline - halfPointerBaseLength;
                float minPointerOverlapWithShortcutMenuActionBar = pointerHeightFromBaseline + halfPointerBaseLength;
                boolean overlappingActionBar = maxPointerOverlapWithShortcutMenuActionBar < adjustedHeightToRemove
                        && adjustedHeightToRemove < minPointerOverlapWithShortcutMenuActionBar;
                if (bottomAligned ? adjustedHeightToRemove > maxPointerOverlapWithShortcutMenuActionBar
                        : adjustedHeightToRemove < minPointerOverlapWithShortcutMenuActionBar) {
                    shouldMoveUpOrDown = true;
                }
                if (overlappingActionBar) {
                    if (bottomAligned) {
                        pointerAttachedToActionBarOffsetY +=
                                minPointerOverlapWithShortcutMenuActionBar - adjustedHeightToRemove;
                    } else {
                        pointerAttachedToActionBarOffsetY +=
                                adjustedHeightToRemove - minPointerOverlapWithShortcutMenuActionBar;
                    }
                }
                appContextMenuView.mPointerAttachedToActionBar = shouldMoveUpOrDown;
            }
        }

        // The shortcut menu travels the removed height plus the pointer offset: up from its
        // current translation for top alignment, down for bottom alignment.
        float removedHeight = heightToRemove;
        float shortcutMenuTranslation = removedHeight + pointerAttachedToActionBarOffsetY;
        final AppContextMenuOutlineProvider outlineProvider =
                new AppContextMenuOutlineProvider(appContextMenuView.getContext());
        float translationY = shortcutMenuView.getTranslationY();

        AppContextMenuView.RemoveNotificationMenuListener animatorUpdateListener;
        if (!bottomAligned) {
            animatorUpdateListener = new AppContextMenuView.RemoveTopAlignedNotificationMenuListener(
                    notificationMenuView,
                    shortcutMenuView,
                    translationY,
                    translationY - shortcutMenuTranslation,
                    outlineProvider);
        } else {
            animatorUpdateListener = new AppContextMenuView.RemoveBottomAlignedNotificationMenuListener(
                    notificationMenuView,
                    shortcutMenuView,
                    translationY,
                    translationY + shortcutMenuTranslation,
                    outlineProvider);
        }

        // The wrapper loses the removed height and moves by half the height difference plus the
        // pointer offset. Example: 700 shrinking to 400 with no offset moves it by 150.
        float wrapperHeight = viewWrapper.getHeight();
        final float newWrapperHeight = wrapperHeight - removedHeight;
        final float newWrapperOffsetY = Math.round(wrapperHeight / 2f - newWrapperHeight / 2f
                + pointerAttachedToActionBarOffsetY);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300L);
        animator.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        animator.addUpdateListener(animatorUpdateListener);
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        appContextMenuView.setOutlineProvider(outlineProvider);
                        appContextMenuView.setClipToOutline(true);
                    }

                    // At the end the notification section is hidden, the translation is reset and
                    // the background outline restored before the wrapper is resized and moved.
                    // This way the final layout replaces the animated translation.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        notificationMenuView.setVisibility(View.GONE);
                        shortcutMenuView.setTranslationY(0f);
                        appContextMenuView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                        appContextMenuView.setClipToOutline(false);
                        viewWrapper.setSize(viewWrapper.getWidth(), newWrapperHeight);
                        viewWrapper.move(0f, newWrapperOffsetY);
                    }
                }
        );

        // Stored on the view so the view can reach the running animation later.
        appContextMenuView.mRemoveNotificationMenuAnimation = new AnimatorSet();
        appContextMenuView.mRemoveNotificationMenuAnimation.play(animator);
        appContextMenuView.mRemoveNotificationMenuAnimation.start();
    }

    @Override
    public void onNotificationClicked(NotificationData notificationData) {
        // Only on Marshmallow or higher and with a content intent. A CanceledException from the
        // send leaves the menu open and skips tracking and cancellation.
        if (CompatUtils.hasMarshmallowOrHigher() && notificationData.intent != null) {
            try {
                notificationData.intent.send(null, 0, null,
                        null, null, null, null);
                // Auto-cancel notifications are also removed from the status bar, but only when a
                // listener instance is connected.
                if (notificationData.autoCancel) {
                    NotificationListener notificationListener = NotificationListener.getInstanceIfConnected();
                    if (notificationListener != null) {
                        notificationListener.cancelNotification(notificationData.key);
                    }
                }

                String channelId = "notification";
                String channelExtra = "undefined";
                if (notificationData.channelId != null) {
                    channelExtra = notificationData.channelId;
                }

                IddTracking.trackAction("context_menu", "launch",
                        new TrackingTarget.Builder(channelId, channelExtra).mTrackingTarget, "context_menu");

                closeMenuIfNeeded(false);
            } catch (PendingIntent.CanceledException e) {
                return;
            }
        }
    }

    /**
     *  Triggers a delayed update of the notification menu.
     *  This will only be triggered if the open menu's item has notifications and belongs to the given user package.
     */
    void updateNotificationMenuIfNeededAsync(UserPackage userPackage) {
        // At most one refresh is pending at a time, so a burst of notification changes within the
        // one-second delay becomes a single refresh. Requests for another user package, or for an
        // item without notifications, are ignored.
        if (!mHandler.hasMessages(0)) {
            AppContextMenuModel model = getModel();
            boolean shouldUpdate = model != null && model.hasNotifications() &&
                    new UserPackage(model.mItem.getPackageName(), model.mItem.getUser()).equals(userPackage);
            if (shouldUpdate) {
                mHandler.sendEmptyMessageDelayed(0, 1000L);
            }
        }
    }

    /**
     * Returns null when no menu exists or the menu view cannot be found.
     */
    final AppContextMenuModel getModel() {
        if (mViewWrapper != null) {
            View view = mViewWrapper.getView();
            AppContextMenuView appContextMenuView = (AppContextMenuView) view.findViewById(R.id.app_context_menu_view);
            if (appContextMenuView != null) {
                return appContextMenuView.getAppContextMenuModel();
            }
        }
        return null;
    }

    /**
     * Reveal for menus below an item: the top is pinned at the Y pivot, the sides grow outwards
     * from the X pivot and the bottom grows down. Example: width 300, X pivot 100, bubble 400 at
     * value 0.5 gives left 50, right 200, and bottom at pivot Y plus 200.
     */
    private static final class MenuPlacementBelowUpdateListener extends
            MenuAnimatorUpdateListener {

        final float bubbleHeight;
        final float totalWidth;

        MenuPlacementBelowUpdateListener(
                AppContextMenuView menuView,
                AppContextMenuOutlineProvider outlineProvider,
                float totalWidth,
                float bubbleHeight) {
            super(menuView, outlineProvider);
            this.totalWidth = totalWidth;
            this.bubbleHeight = bubbleHeight;
        }

        @Override
        protected void calculateOutlineRect(float value, Rect outRect) {
            float left = menuView.getPivotX() * (1 - value);
            float right = menuView.getPivotX() + (totalWidth - menuView.getPivotX()) * value;
            float bottom = menuView.getPivotY() + bubbleHeight * value;
            outRect.set(Math.round(left), Math.round(menuView.getPivotY()), Math.round(right),
                    Math.round(bottom));
        }
    }

    /**
     * Reveal for menus above an item: the bottom is pinned at bubbleHeight and the top moves up
     * from it, while the sides grow from the X pivot as in the below case.
     */
    private static final class MenuPlacementAboveUpdateListener extends
            MenuAnimatorUpdateListener {

        final float bubbleHeight;
        final float totalWidth;

        MenuPlacementAboveUpdateListener(
                AppContextMenuView menuView,
                AppContextMenuOutlineProvider outlineProvider,
                float totalWidth,
                float bubbleHeight) {
            super(menuView, outlineProvider);
            this.totalWidth = totalWidth;
            this.bubbleHeight = bubbleHeight;
        }

        @Override
        protected void calculateOutlineRect(float animatedValue, Rect outRect) {
            float left = menuView.getPivotX() * (1 - animatedValue);
            float right = menuView.getPivotX() +
                    (totalWidth - menuView.getPivotX()) * animatedValue;
            float top = bubbleHeight * (1 - animatedValue);
            outRect.set(
                    Math.round(left),
                    Math.round(top),
                    Math.round(right),
                    Math.round(bubbleHeight));
        }

    }

    /**
     * Reveal for menus left of an item: the right edge is pinned at bubbleWidth and the left edge
     * moves out from it, while the height grows from the Y pivot. The constructor takes
     * totalHeight before bubbleWidth.
     */
    private static final class MenuPlacementLeftUpdateListener extends
            MenuAnimatorUpdateListener {

        final float bubbleWidth;
        final float totalHeight;

        MenuPlacementLeftUpdateListener(
                AppContextMenuView menuView,
                AppContextMenuOutlineProvider outlineProvider,
                float totalHeight,
                float bubbleWidth) {
            super(menuView, outlineProvider);
            this.totalHeight = totalHeight;
            this.bubbleWidth = bubbleWidth;
        }

        @Override
        protected void calculateOutlineRect(float animatedValue, Rect outRect) {
            float left = bubbleWidth * (1 - animatedValue);
            float top = menuView.getPivotY() * (1 - animatedValue);
            float bottom = menuView.getPivotY() +
                    (totalHeight - menuView.getPivotY()) * animatedValue;
            outRect.set(
                    Math.round(left),
                    Math.round(top),
                    Math.round(bubbleWidth),
                    Math.round(bottom));
        }
    }

    /**
     * Reveal for menus right of an item: the left edge is pinned at the X pivot (the pointer
     * length) and the right edge grows by bubbleWidth × value, while the height grows from the Y
     * pivot.
     */
    private static final class MenuPlacementRightUpdateListener extends
            MenuAnimatorUpdateListener {

        final float bubbleWidth;
        final float totalHeight;

        MenuPlacementRightUpdateListener(
                AppContextMenuView menuView,
                AppContextMenuOutlineProvider outlineProvider,
                float totalHeight,
                float bubbleWidth) {
            super(menuView, outlineProvider);
            this.totalHeight = totalHeight;
            this.bubbleWidth = bubbleWidth;
        }

        @Override
        protected void calculateOutlineRect(float animatedValue, Rect outRect) {
            float right = menuView.getPivotX() + bubbleWidth * animatedValue;
            float top = menuView.getPivotY() * (1 - animatedValue);
            float bottom = menuView.getPivotY() +
                    (totalHeight - menuView.getPivotY()) * animatedValue;
            outRect.set(
                    Math.round(menuView.getPivotX()),
                    Math.round(top),
                    Math.round(right),
                    Math.round(bottom));
        }
    }


    /**
     * On each frame, computes the subclass rectangle, pushes it into the shared outline provider
     * and fades the view with the same value.
     */
    private static abstract class MenuAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        final AppContextMenuView menuView;
        final AppContextMenuOutlineProvider outlineProvider;
        final Rect outlineRect = new Rect();

        MenuAnimatorUpdateListener(
                AppContextMenuView menuView,
                AppContextMenuOutlineProvider outlineProvider) {
            this.menuView = menuView;
            this.outlineProvider = outlineProvider;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            Object value = animator.getAnimatedValue();
            // The animator is always built with ofFloat, so any other value type is rejected with
            // an exception.
            if (!(value instanceof Float)) {
                throw new IllegalArgumentException();
            }
            float animatedValue = (Float) value;
            calculateOutlineRect(animatedValue, outlineRect);
            outlineProvider.updateOutlineRect(outlineRect);
            menuView.setAlpha(animatedValue);
            menuView.invalidateOutline();
            // Before LOLLIPOP_MR1 the view is also invalidated, so the new outline is drawn even
            // when invalidateOutline alone does not redraw it.
            final boolean invalidateOutlineOnUpdateWorks = Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.LOLLIPOP_MR1;
            if (!invalidateOutlineOnUpdateWorks) {
                menuView.invalidate();
            }
        }

        protected abstract void calculateOutlineRect(float value, Rect outRect);

    }

    /**
     * Runs for 130 ms with deceleration: 0 to 1 opens and 1 to 0 closes. The size passed is the
     * wrapper size including the pointer, so the pointer length is subtracted to get the bubble
     * extent. Resetting the outline to empty first keeps the menu clipped away before the first
     * frame.
     */
    private void startAnimation(AppContextMenuView menuView,
            SizeF shortcutMenuSize,
            int pointerBaseToApexLength, int placement, boolean isOpen) {
        ValueAnimator animator;
        if (isOpen) {
            animator = ValueAnimator.ofFloat(0f, 1f);
        } else {
            animator = ValueAnimator.ofFloat(1f, 0f);
        }
        animator.setDuration(130L);
        animator.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        mViewOutlineProvider.updateOutlineRect(0, 0, 0, 0);
        MenuAnimatorUpdateListener animatorUpdateListener = null;
        switch (placement) {
            case 1:
            case 4:
                float widgetMenuHeightWithoutArrow = shortcutMenuSize.getHeight() - pointerBaseToApexLength;
                animatorUpdateListener =
                        new MenuPlacementBelowUpdateListener(
                        menuView,
                        mViewOutlineProvider,
                        shortcutMenuSize.getWidth(),
                        widgetMenuHeightWithoutArrow);
                break;
            case 0:
                float menuHeightWithoutArrow = shortcutMenuSize.getHeight() - pointerBaseToApexLength;
                animatorUpdateListener =
                        new MenuPlacementAboveUpdateListener(
                        menuView,
                        mViewOutlineProvider,
                        shortcutMenuSize.getWidth(),
                        menuHeightWithoutArrow);
                break;
            case 2:
                float menuWidthWithoutArrow = shortcutMenuSize.getWidth() - pointerBaseToApexLength;
                animatorUpdateListener =
                        new MenuPlacementLeftUpdateListener(
                        menuView,
                        mViewOutlineProvider,
                        shortcutMenuSize.getHeight(),
                        menuWidthWithoutArrow);
                break;
            case 3:
                float menuWidthWithoutArrow1 = shortcutMenuSize.getWidth() - pointerBaseToApexLength;
                animatorUpdateListener =
                        new MenuPlacementRightUpdateListener(
                        menuView,
                        mViewOutlineProvider,
                        shortcutMenuSize.getHeight(),
                        menuWidthWithoutArrow1);
                break;
            default:
                RuntimeException e = new IllegalArgumentException("App context menu placement is invalid, "
                        + placement);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                break;
        }

        animator.addUpdateListener(animatorUpdateListener);
        final AnimatorSet animatorSet = new AnimatorSet();
        // A new MenuAnimation replaces mAnimation, so isAnimationRunning reports true until this
        // set ends or is cancelled.
        mAnimation = new MenuAnimation(animatorSet, isOpen, menuView);
        animatorSet.addListener(mAnimation);
        mAnimation.animatorSet.play(animator);
        mAnimation.animatorSet.start();
    }

    /**
     * @return true while the menu opens or closes
     */
    final boolean isAnimationRunning() {
        return mAnimation != null;
    }

    /**
     * Clips the menu to the animated outline while it runs. On a normal end it restores the
     * background outline, and for a close it also removes the menu.
     */
    private final class MenuAnimation implements Animator.AnimatorListener {

        final AnimatorSet animatorSet;

        final boolean openAnimation;
        final AppContextMenuView menuView;

        boolean wasCanceled = false;

        MenuAnimation(AnimatorSet animatorSet, boolean isOpen, AppContextMenuView menuView) {
            this.animatorSet = animatorSet;
            this.openAnimation = isOpen;
            this.menuView = menuView;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            menuView.setOutlineProvider(mViewOutlineProvider);
            menuView.setClipToOutline(true);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // A cancelled run skips the outline restore and removal, since whoever cancelled
            // handles removal directly.
            if (!wasCanceled) {
                menuView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                menuView.setClipToOutline(false);
                if (!openAnimation) {
                    removeMenuFromSceneIfNeeded();
                }
            }
            mAnimation = null;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            wasCanceled = true;
            mAnimation = null;
        }

        @Override
        public String toString() {
            return "MenuAnimation [openAnimation=" + openAnimation + ", animatorSet=" + animatorSet
                    + ", menuView=" + menuView + ", wasCanceled=" + wasCanceled + "]";
        }
    }

    /**
     * Only top (0) and bottom (1) alignment mean a notification section exists, so a gap between
     * the two sections only has to be handled for those.
     */
    private static boolean alignmentAllowsMenuGap(int notificationMenuAlignment) {
        return notificationMenuAlignment == 0 || notificationMenuAlignment == 1;
    }

    private static boolean isPlacementAboveOrBelow(int menuPlacement) {
        return menuPlacement == 0 || menuPlacement == 1;
    }

    private static boolean isPlacementLeftOrRight(int menuPlacement) {
        return menuPlacement == 2 || menuPlacement == 3;
    }
}
