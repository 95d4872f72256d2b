/*
 * Builds, places, animates and removes the long-press menu of a home-screen item (activity,
 * shortcut, folder, widget) shown as a view wrapped into a scene. openMenu inflates the menu,
 * fills it from a ShortcutMenuModel, measures it, picks a placement from the free space around the
 * item, anchors it with Layouter, adjusts the pointer arrow and starts an outline-clip animation.
 * mViewWrapper is non-null while a menu is shown and mAnimation while an open or close animation
 * runs. Both closing paths end in removeMenuFromSceneIfNeeded, which also drops pending handler
 * messages. Notification changes for the shown package are batched through AppContextMenuHandler,
 * which refreshes the notification part or closes the menu.
 */
package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.View;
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
import com.velnenor.home.util.LayoutUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
* Manages creation and removal of the app context menus.
*/
public final class ShortcutMenuManager
        implements NotificationListener.NotificationsChangedListener {

    /**
     * Message that refreshes the notification part of an open menu.
     */
    private static final int MSG_UPDATE_NOTIFICATION_MENU = 0;

    /**
     * Delay before the notification part of an open menu is refreshed.
     */
    private static final long HANDLER_DELAY_UPDATE_NOTIFICATION = 1000;

    /**
     * Length in milliseconds of both the open and the close outline animation, applied to the
     * ValueAnimator in startAnimation.
     */
    private static final long MENU_ANIMATION_DURATION = 130L;

    // Menu placement relative to the item
    private static final int SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM = 0;
    private static final int SHORTCUT_MENU_PLACEMENT_BELOW_ITEM = 1;
    private static final int SHORTCUT_MENU_PLACEMENT_TO_LEFT_OF_ITEM = 2;
    private static final int SHORTCUT_MENU_PLACEMENT_TO_RIGHT_OF_ITEM = 3;
    /**
     * Chosen only for widgets that fit neither above, beside nor below; the menu is anchored to
     * the widget's bottom and then pushed down to the bottom of the usable screen, with the arrow
     * on top as for BELOW_ITEM.
     */
    private static final int SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM = 4;

    // Alignment of the notification menu relative to the shortcut menu
    private static final int NOTIFICATION_MENU_ALIGN_TOP = 0;
    private static final int NOTIFICATION_MENU_ALIGN_BOTTOM = 1;
    /**
     * Used when the model has no notifications; alignmentAllowsMenuGap returns false for it, so
     * the side-placement gap handling is skipped.
     */
    private static final int NOTIFICATION_MENU_ALIGN_NONE = 3;

    // Action bar styles
    private static final int SHORTCUT_ACTION_BAR_COLLAPSED = 0;
    /**
     * The expanded style is picked only when the model has no shortcuts; it shows one row per
     * action instead of a collapsed bar above a shortcut list.
     */
    private static final int SHORTCUT_ACTION_BAR_EXPANDED = 1;

    /**
     * Package-private so AppContextMenuHandler can pass it to the model when reloading
     * notification data.
     */
    final Context mContext;
    /**
     * Handed to the model, the action bar and the shortcut rows for package and uninstall queries.
     */
    private final PackageHandler mPackageHandler;
    /**
     * Scene that receives the menu wrapper; its width and height bound all placement math.
     */
    private final Scene mScene;

    /**
     * Delivers the delayed notification refresh; removeMenuFromSceneIfNeeded clears its queue so
     * no refresh runs after the menu is gone.
     */
    public final AppContextMenuHandler mHandler;
    /**
     * Draws the round rect view outline. Outline is used by the menu.
     */
    final ShortcutMenuOutlineProvider mViewOutlineProvider;

    /**
     * Wrapper of the inflated menu in the scene; isMenuOpen and getModel treat null as "no menu
     * shown", and openMenu replaces it for each new menu.
     */
    ViewWrapper mViewWrapper;

    /**
     * Built once with the icon image size and reused for the shortcut rows of every menu.
     */
    private final IconNormalizer mIconNormalizer;
    /**
     * Animation now running, or null; isAnimationRunning reports only this, and the listener
     * clears it on end or cancel.
     */
    ShortcutMenuAnimation mAnimation;

    public ShortcutMenuManager(final Context context,
                               final PackageHandler packageHandler,
                               final Scene scene) {
        mContext = context;
        mPackageHandler = packageHandler;
        mScene = scene;

        // One outline provider is shared by every menu; startAnimation resets its rectangle before
        // each run.
        mViewOutlineProvider = new ShortcutMenuOutlineProvider(context);

        mIconNormalizer = new IconNormalizer(mContext, mContext.getResources()
                .getDimensionPixelSize(R.dimen.icon_image_size));
        // The handler holds the manager only weakly, so a queued refresh does not keep it alive.
        mHandler = new AppContextMenuHandler(this);
        // Registration happens only on API 26 and later, so on older releases an open menu is
        // never refreshed from notification changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationListener.addNotificationsChangedListener(this);
        }
    }

    /**
     * Handles the populating and display of the shortcut menu.
     * @param pageItemView Item on app grid that menu is started on.
     * @param grid Grid on current page.
     * @param listener Listens on shortcut menu view clicks.
     * @param appShortcutMenuParent Parent (on {@link Scene}) whose depth the menu uses.
     * @param minYPos Topmost position the menu may reach on screen.
     * @return true if menu was opened.
     */
    @TargetApi(25)
    public final boolean openMenu(
            final PageItemView pageItemView,
            final Grid grid,
            final ShortcutMenuView.ShortcutMenuViewListener listener,
            final Component appShortcutMenuParent,
            final AddItemListener addItemListener,
            final boolean isInMultiWindowMode,
            final int minYPos) {
        // Result stays false on every early exit: running animation, null parent, or an item kind
        // that gets no menu.
        boolean showingMenu = false;
        boolean allowedToOpenMenu = true;

        // A new menu is refused while an open or close animation is still running.
        if (isAnimationRunning()) {
            allowedToOpenMenu = false;
        }

        if (allowedToOpenMenu && appShortcutMenuParent != null) {
            Item item = pageItemView.mItem;
            // Only these item kinds get a menu; a shortcut item without a package name falls
            // through and the call returns false.
            if (item instanceof ActivityItem
                    || (item instanceof ShortcutItem && item.getPackageName() != null)
                    || item instanceof FolderItem
                    || item instanceof WidgetItem
                    || item instanceof AdvWidgetItem) {
                // Only one menu can exist: an open one is removed at once, without animation,
                // before mViewWrapper is replaced.
                if (isMenuOpen()) {
                    removeMenuFromSceneIfNeeded();
                }

                LayoutInflater layoutInflater =
                        LayoutInflater.from(mContext);

                // With a non-null root and no attach flag, inflate attaches the layout to the new
                // LinearLayout and returns that LinearLayout, which is why the menu view is later
                // found by id inside the wrapper's view.
                View view = layoutInflater.inflate(
                        R.layout.app_shortcut_menu, new LinearLayout(mContext));
                // Touch routing: outside touches close the menu with animation; inside touches
                // during an animation remove it at once; other inside touches go to the base
                // wrapper.
                mViewWrapper = new ViewWrapper(mScene, view) {
                    @Override
                    public boolean onTouch(final int pointerId, final boolean inside,
                                           final float localX, final float localY,
                                           final TouchEvent event) {
                        boolean handled = true;
                        if (inside && isAnimationRunning()) {
                            // Touching the menu while it animates closes it at once.
                            closeMenuIfNeeded(false);
                        } else if (inside) {
                            // Let base class handle this
                            handled = super.onTouch(
                                    pointerId, true, localX, localY, event);
                        } else {
                            // Touched outside the menu, close it.
                            closeMenuIfNeeded(true);
                        }
                        return handled;
                    }
                };
                // Lets onTouch see touches outside the wrapper, the case the override above uses
                // to close the menu.
                mViewWrapper.setTrackTouchFromOutside(true);
                mViewWrapper.setId(R.id.app_shortcut_menu_view_wrapper);
                mViewWrapper.setName(ShortcutMenuView.class.getSimpleName());
                mViewWrapper.setVisible(true);

                // With accessibility on, the wrapper keeps its view bounds updated.
                if (mScene.getAccessibility().isEnabled()) {
                    mViewWrapper.setAutoUpdateViewBounds(true);
                }

                // The menu view is a child of the returned root, so it is looked up by id rather
                // than cast directly.
                ShortcutMenuView shortcutMenuView =
                        (ShortcutMenuView) mViewWrapper.getView().findViewById(R.id.app_shortcut_menu_view);

                // The model is built from the item and whether its icon shows a notification
                // badge; its shortcut and notification counts drive every size computed below.
                ShortcutMenuModel model = new ShortcutMenuModel(item,
                        pageItemView.hasNotificationBadge(),
                        mPackageHandler,
                        mContext);
                shortcutMenuView.setShortcutMenuModel(model);

                // Resize is offered only when the item's grid location and resize info allow it on
                // this grid.
                boolean resizable = PageItemView.isPossibleToResize(pageItemView.mItem.mLocation,
                        pageItemView.getResizeInfo(), grid);

                // Set up the action bar
                shortcutMenuView.mListener = listener;
                shortcutMenuView.mShortcutMenuActionBarView = (ShortcutMenuActionBarView) shortcutMenuView
                        .findViewById(R.id.app_shortcut_action_bar);
                ShortcutMenuActionBarView actionBarView = shortcutMenuView.mShortcutMenuActionBarView;
                actionBarView.setOnShortcutActionClickListener(shortcutMenuView);
                // Stays 1 for the collapsed bar, which is a single row above the shortcut list.
                int numberOfActionBarRows = 1;
                // In expanded mode each visible action is one row: the first (folder rename or app
                // info) always, then uninstall or disable, resize and add-widgets when they apply;
                // e.g. app info plus uninstall plus widgets gives 3 rows.
                if (!shortcutMenuView.mModel.hasShortcuts()) {
                    // Without shortcuts the action bar is expanded with one row per action.
                    int rows = 1;
                    View firstActionView;
                    // Folders get a rename action as their first row; every other item kind gets
                    // app info.
                    if (item instanceof FolderItem) {
                        firstActionView = actionBarView.findViewById(
                                R.id.app_shortcut_action_rename_folder_expanded_mode);
                    } else {
                        firstActionView = actionBarView.findViewById(
                                R.id.app_shortcut_action_app_info_expanded_mode);
                    }
                    firstActionView.setVisibility(View.VISIBLE);
                    firstActionView.setOnClickListener(actionBarView);

                    if (ItemViewOptionChecker.hasUninstallOptionEnabled(actionBarView.getContext(),
                            mPackageHandler, item)) {
                        TextView uninstallView = (TextView) actionBarView.findViewById(
                                R.id.app_shortcut_action_disable_app_expanded_mode);
                        Item launcherItem;
                        // For a shortcut, the uninstall label depends on the launcher activity
                        // built from it rather than on the shortcut itself.
                        if (item instanceof ShortcutItem) {
                            launcherItem = ShortcutUtils.createLauncherActivityFromShortcutItem((ShortcutItem) item);
                        } else {
                            launcherItem = item;
                        }
                        int labelId;
                        // && binds tighter than ||, so this reads (activity and uninstallable) or
                        // isKddiStub; every other case shows the disable label instead.
                        if (launcherItem instanceof ActivityItem
                                && mPackageHandler.isActivityUninstallable((ActivityItem) launcherItem)
                                || actionBarView.isKddiStub(item.getPackageName())) {
                            labelId = R.string.home_app_shortcut_action_uninstall_app_label;
                        } else {
                            labelId = R.string.home_app_shortcut_action_disable_app_label;
                        }
                        uninstallView.setText(labelId);
                        // The content description uses the same label so accessibility reads what
                        // is shown.
                        uninstallView.setContentDescription(actionBarView.getResources().getString(labelId));
                        uninstallView.setVisibility(View.VISIBLE);
                        uninstallView.setOnClickListener(actionBarView);
                        rows++;
                    }

                    if (resizable) {
                        View resizeView = actionBarView.findViewById(
                                R.id.app_shortcut_action_widget_resize_expanded_mode);
                        resizeView.setVisibility(View.VISIBLE);
                        resizeView.setOnClickListener(actionBarView);
                        rows++;
                    }

                    // enableWidgetOptionIfApplicable reports whether it showed the add-widgets
                    // row; when it did, that adds one more row.
                    numberOfActionBarRows = actionBarView.enableWidgetOptionIfApplicable(item,
                            mPackageHandler,
                            actionBarView.findViewById(R.id.app_shortcut_action_add_widgets_expanded_mode),
                            isInMultiWindowMode) ? rows + 1 : rows;
                } else {
                    // With shortcuts, the action bar sets itself up in collapsed mode for this
                    // item.
                    actionBarView.setupShortcutActionBarCollapsedMode(item, mPackageHandler,
                            isInMultiWindowMode);
                }

                boolean hasNotifications = model.hasNotifications();
                // Used only for tracking: one when notifications exist, matching the single
                // notification item view inflated below.
                int numberOfNotificationItems = hasNotifications ? 1 : 0;

                // Size of the notification menu
                Size notificationMenuSize;
                // No notifications means a zero size, so the notification part adds nothing to the
                // total menu height.
                if (!shortcutMenuView.mModel.hasNotifications()) {
                    notificationMenuSize = new Size(0, 0);
                } else {
                    Resources resources = shortcutMenuView.getResources();
                    // Notification menu height is its header plus the container height the view
                    // computes; its width equals the shortcut menu width.
                    int notificationMenuHeight = resources.getDimensionPixelSize(R.dimen.app_notification_header_height)
                            + shortcutMenuView.calculateNotificationContainerHeight();
                    int notificationMenuWidth = resources.getDimensionPixelSize(R.dimen.app_shortcut_menu_width);
                    notificationMenuSize = new Size(notificationMenuWidth, notificationMenuHeight);
                }

                // Size of the shortcut menu
                Resources resources = shortcutMenuView.getResources();
                // A shortcut row is the icon plus padding above and below; in expanded mode every
                // action row uses this same height.
                int shortcutRowHeight = resources.getDimensionPixelSize(R.dimen.app_shortcut_padding) * 2
                        + resources.getDimensionPixelSize(R.dimen.app_shortcut_icon_size);
                int actionBarRowHeight = !shortcutMenuView.mModel.hasShortcuts()
                        ? shortcutRowHeight
                        : resources.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height);
                // E.g. with 20px padding, 48px icon, a 56px collapsed bar and 4 shortcuts: 56 * 1
                // + 88 * 4 = 408. Expanded with 3 actions and 0 shortcuts: 88 * 3 = 264.
                int shortcutMenuHeight = actionBarRowHeight * numberOfActionBarRows
                        + shortcutRowHeight * shortcutMenuView.mModel.getMaximumNumberOfShortcuts();
                Size shortcutMenuSize = new Size(resources.getDimensionPixelSize(R.dimen.app_shortcut_menu_width),
                        shortcutMenuHeight);

                // The gap between shortcut and notification menus exists only when notifications
                // are shown.
                int menuSpacing = hasNotifications ? getMenuSpacing() : 0;
                // Both parts share one width and stack vertically, so only their heights and the
                // gap add up.
                Size menuSize = new Size(shortcutMenuSize.getWidth(),
                        shortcutMenuSize.getHeight() + notificationMenuSize.getHeight() + menuSpacing);

                // Screen rectangle of the item after all scene transforms; its width over the
                // item's own width gives zoomFactor, which turns unscaled menu sizes into screen
                // pixels.
                RectF itemViewBounds = ComponentTransform.calculateComponentBoundingRectOnScreen(pageItemView);

                // The zoom factor in y can be considered equivalent to
                // the zoom factor in x since uniform scaling is applied.
                float zoomFactor = itemViewBounds.width() / pageItemView.getWidth();

                // Length of the arrow from its base to its tip, in unscaled units; it is added to
                // the menu along the axis the arrow sticks out on.
                int pointerLength = shortcutMenuView.calculatePointerBaseToApexLength();

                SizeF sceneSize = new SizeF(mScene.getWidth(), mScene.getHeight());
                // The pointer is added to both axes because the placement is not known yet; e.g. a
                // 264 x 408 menu with a 12px pointer at zoom 0.8 needs 220.8 x 336 screen pixels.
                SizeF menuContainerSizeF = new SizeF(
                         (menuSize.getWidth() + pointerLength) * zoomFactor,
                         (menuSize.getHeight() + pointerLength) * zoomFactor);

                float itemCenterX = itemViewBounds.centerX();
                float itemCenterY = itemViewBounds.centerY();
                // Space above runs from the item's top to minYPos, not to the screen top; below,
                // left and right subtract the display insets.
                float availableSpaceAbove = itemCenterY - itemViewBounds.height() / 2 - minYPos;
                float availableSpaceBelow = sceneSize.getHeight() - DisplayData.getBottomInset()
                        - itemCenterY - itemViewBounds.height() / 2;
                float availableSpaceToLeft = itemCenterX - DisplayData.getLeftInset()
                        - itemViewBounds.width() / 2;
                float availableSpaceToRight = sceneSize.getWidth() - DisplayData.getRightInset()
                        - itemCenterX - itemViewBounds.width() / 2;
                // A side counts as too close when the free space there is less than the item's own
                // width; non-widget items then do not get the above placement.
                boolean tooCloseToLeftEdge = availableSpaceToLeft < itemViewBounds.width();
                boolean tooCloseToRightEdge = availableSpaceToRight < itemViewBounds.width();

                boolean canFitAbove = availableSpaceAbove
                        >= menuContainerSizeF.getHeight();
                boolean canFitBelow = availableSpaceBelow
                        >= menuContainerSizeF.getHeight();
                boolean canFitToRight = availableSpaceToRight
                        >= menuContainerSizeF.getWidth();
                boolean canFitToLeft = availableSpaceToLeft
                        >= menuContainerSizeF.getWidth();
                boolean isWidget = item instanceof WidgetItem || item instanceof AdvWidgetItem;
                // Items on the page view named "stage" get special placement in portrait.
                boolean isInStage = "stage".equals(item.getPageViewName());
                boolean isInPortrait = !LayoutUtils.useLandscapeLayout(mScene);

                // Calculate where the menu can be placed
                int menuPlacement;
                // Order of preference: stage in portrait, then above, then the roomier side if it
                // fits with margin, then below; if below does not fit either, widgets go to the
                // bottom and other items take the larger of above and below even though the menu
                // overflows it.
                if (isInStage && isInPortrait){
                    // Items on the stage in portrait always get the menu above them.
                    menuPlacement = SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM;
                } else if (canFitAbove && (!tooCloseToLeftEdge || isWidget) && (!tooCloseToRightEdge || isWidget)) {
                    // Place above if there is space and not too close to edge, except for widgets.
                    menuPlacement = SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM;
                } else {
                    // A side is picked only with strictly more than the menu width plus this
                    // margin and at least as much space as the other side; on a tie the left side
                    // wins.
                    float displayEdgeThreshold = mContext.getResources().
                            getDimension(R.dimen.app_shortcut_display_edge_margin);

                    if (canFitToLeft
                            && availableSpaceToLeft >= availableSpaceToRight
                            && availableSpaceToLeft > menuContainerSizeF.getWidth() + displayEdgeThreshold){

                        menuPlacement = SHORTCUT_MENU_PLACEMENT_TO_LEFT_OF_ITEM;

                    } else if (canFitToRight
                            && availableSpaceToRight >= availableSpaceToLeft
                            && availableSpaceToRight > menuContainerSizeF.getWidth() + displayEdgeThreshold) {

                        menuPlacement = SHORTCUT_MENU_PLACEMENT_TO_RIGHT_OF_ITEM;
                    } else if (!canFitBelow) {
                        if (isWidget) {
                            menuPlacement = SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM;
                        } else if (availableSpaceAbove >= availableSpaceBelow) {
                            menuPlacement = SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM;
                        } else {
                            menuPlacement = SHORTCUT_MENU_PLACEMENT_BELOW_ITEM;
                        }
                    } else {
                        menuPlacement = SHORTCUT_MENU_PLACEMENT_BELOW_ITEM;
                    }
                }

                // Calculate the alignment of the notification menu (top or bottom).
                // Top alignment is used when there is more space below the item than above it.
                int notificationMenuAlignment;
                // Same space measures as availableSpaceAbove and availableSpaceBelow; equal space
                // gives bottom alignment.
                if (hasNotifications) {
                    float notificationMenuAvailableSpaceAbove = itemViewBounds.centerY() - itemViewBounds.height() / 2 - minYPos;
                    float notificationMenuAvailableSpaceBelow = mScene.getHeight() - DisplayData.getBottomInset()
                            - itemViewBounds.centerY() - itemViewBounds.height() / 2;
                    if (notificationMenuAvailableSpaceAbove < notificationMenuAvailableSpaceBelow) {
                        notificationMenuAlignment = NOTIFICATION_MENU_ALIGN_TOP;
                    } else {
                        notificationMenuAlignment = NOTIFICATION_MENU_ALIGN_BOTTOM;
                    }
                } else {
                    notificationMenuAlignment = NOTIFICATION_MENU_ALIGN_NONE;
                }

                // Collapsed action bar used if shortcuts exist.
                int actionBarStyle;
                // Collapsed when the model has shortcuts; this matches the branch that set up the
                // action bar above.
                if (model.hasShortcuts()) {
                    actionBarStyle = SHORTCUT_ACTION_BAR_COLLAPSED;
                } else {
                    actionBarStyle = SHORTCUT_ACTION_BAR_EXPANDED;
                }

                float parentHeight = itemViewBounds.height();
                float parentY = itemViewBounds.centerY();
                int maxVerticalSpaceAvailableOnScreen;
                // Screen pixels the whole menu may use vertically: the gap below or above the item
                // for those placements, otherwise the full height between the top and bottom
                // insets (side and widget placements).
                if (menuPlacement == SHORTCUT_MENU_PLACEMENT_BELOW_ITEM) {
                    maxVerticalSpaceAvailableOnScreen = Math.round(
                            mScene.getHeight() - DisplayData.getBottomInset() - parentY - parentHeight / 2);
                } else if (menuPlacement == SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM){
                    maxVerticalSpaceAvailableOnScreen = Math.round(parentY - parentHeight / 2 - minYPos);
                } else{
                    maxVerticalSpaceAvailableOnScreen =  Math.round(mScene.getHeight()
                            - DisplayData.getTopInset() - DisplayData.getBottomInset());
                }

                // Stored on the view for the pointer and attach-pointer logic further down.
                shortcutMenuView.mPlacement = menuPlacement;
                shortcutMenuView.mNotificationMenuAlignment = notificationMenuAlignment;

                // Show the action bar in the chosen style
                switch (actionBarStyle) {
                    case SHORTCUT_ACTION_BAR_COLLAPSED: {
                        View collapsedView = actionBarView.findViewById(R.id.app_shortcut_collapsed_action_bar_view);
                        actionBarView.setBackgroundResource(R.drawable.shortcutmenu_bg_action_bar_top);
                        collapsedView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case SHORTCUT_ACTION_BAR_EXPANDED: {
                        View expandedView = actionBarView.findViewById(R.id.app_shortcut_expanded_action_bar_view);
                        actionBarView.setBackgroundResource(R.drawable.shortcutmenu_bg_action_bar_expanded);
                        expandedView.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        Log.e("ShortcutActionBarView", "Action bar style value not supported.");
                        break;
                }

                // Inflate the notification menu on the chosen side
                if (shortcutMenuView.mModel.hasNotifications() && shortcutMenuView.mModel.hasNotifications()) {
                    // Only the stub matching the alignment is inflated, so the notification part
                    // appears on one side of the shortcut part only.
                    ViewStub notificationMenuStub = shortcutMenuView.mNotificationMenuAlignment == NOTIFICATION_MENU_ALIGN_TOP
                            ? (ViewStub) shortcutMenuView.findViewById(R.id.app_notification_menu_stub_top)
                            : (ViewStub) shortcutMenuView.findViewById(R.id.app_notification_menu_stub_bottom);
                    View notificationMenu = notificationMenuStub.inflate();
                    int totalNumberOfNotificationEvents = shortcutMenuView.mModel.getTotalNumberOfNotificationEvents();
                    TextView countView = (TextView) notificationMenu.findViewById(R.id.app_notification_header_count);
                    // The count appears only for more than one event; e.g. 3 events show "3", a
                    // single event leaves the text empty.
                    countView.setText(totalNumberOfNotificationEvents > 1
                            ? String.format(Locale.getDefault(), "%d", totalNumberOfNotificationEvents)
                            : "");
                    countView.setTextColor(shortcutMenuView.mModel.getNotificationColor());
                    LinearLayout notificationContainer =
                            (LinearLayout) notificationMenu.findViewById(R.id.app_notification_container);
                    NotificationData notificationData = shortcutMenuView.mModel.getNotificationData();
                    // Inflated without attaching so it takes the container's layout params, then
                    // added once with addView.
                    View notificationItemView = LayoutInflater.from(shortcutMenuView.getContext())
                            .inflate(R.layout.app_notification, notificationContainer, false);
                    shortcutMenuView.updateNotificationItemView(notificationItemView, notificationData);
                    notificationContainer.addView(notificationItemView);
                }

                // Add the shortcuts, scrollable if they don't fit on screen
                if (actionBarStyle != SHORTCUT_ACTION_BAR_EXPANDED) {
                    shortcutMenuView.createShortcutItems(mPackageHandler, addItemListener, isInMultiWindowMode,
                            mIconNormalizer);
                    Resources menuResources = shortcutMenuView.getResources();
                    // All heights here are scaled by zoomFactor into screen pixels to compare with
                    // maxVerticalSpaceAvailableOnScreen.
                    float actionBarHeight = menuResources.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height)
                            * zoomFactor;
                    float notificationMenuHeight = notificationMenuSize.getHeight() * zoomFactor;
                    float spacingHeight;
                    if (shortcutMenuView.mModel.hasNotifications()) {
                        spacingHeight = menuResources.getDimensionPixelSize(R.dimen.app_context_menus_spacing)
                                * zoomFactor;
                    } else {
                        spacingHeight = 0f;
                    }
                    float availableShortcutsHeight;
                    // Side placements already use the full screen height and their arrow sticks
                    // out sideways; the other placements also lose the arrow's length, which
                    // sticks out vertically.
                    if (menuPlacement != SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM
                            && menuPlacement != SHORTCUT_MENU_PLACEMENT_BELOW_ITEM
                            && menuPlacement != SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM) {
                        availableShortcutsHeight = maxVerticalSpaceAvailableOnScreen - actionBarHeight
                                - notificationMenuHeight - spacingHeight;
                    } else {
                        availableShortcutsHeight = maxVerticalSpaceAvailableOnScreen - actionBarHeight
                                - shortcutMenuView.calculatePointerBaseToApexLength() * zoomFactor
                                - notificationMenuHeight - spacingHeight;
                    }
                    // Screen height all shortcut rows would need; e.g. 4 rows of 88 at zoom 0.8
                    // need 281.6 pixels.
                    float shortcutsHeight = (menuResources.getDimensionPixelSize(R.dimen.app_shortcut_icon_size)
                            + menuResources.getDimensionPixelSize(R.dimen.app_shortcut_padding) * 2)
                            * shortcutMenuView.mModel.getMaximumNumberOfShortcuts() * zoomFactor;
                    ScrollView shortcutScrollView =
                            (ScrollView) shortcutMenuView.findViewById(R.id.app_shortcut_container_scroll_view);
                    // E.g. 250 pixels available for 281.6 needed at zoom 0.8: the scroll view's
                    // height becomes round(250 / 0.8) = 313 layout units and its scroll bar is
                    // enabled.
                    if (availableShortcutsHeight < shortcutsHeight) {
                        shortcutScrollView.setVerticalScrollBarEnabled(true);
                        shortcutScrollView.getLayoutParams().height = Math.round(availableShortcutsHeight / zoomFactor);
                    }
                    shortcutScrollView.setVisibility(View.VISIBLE);
                }

                // Pick the pointer arrow for the placement
                int pointerArrowId;
                // The arrow is on the side facing the item: bottom when above, top when below or
                // at the bottom, end when left of the item, start when right of it.
                switch (menuPlacement) {
                    case SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM:
                        pointerArrowId = R.id.app_shortcut_menu_arrow_image_view_bottom;
                        break;
                    case SHORTCUT_MENU_PLACEMENT_BELOW_ITEM:
                    case SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM:
                        pointerArrowId = R.id.app_shortcut_menu_arrow_image_view_top;
                        break;
                    case SHORTCUT_MENU_PLACEMENT_TO_LEFT_OF_ITEM:
                        pointerArrowId = R.id.app_shortcut_menu_arrow_image_view_end;
                        break;
                    case SHORTCUT_MENU_PLACEMENT_TO_RIGHT_OF_ITEM:
                        pointerArrowId = R.id.app_shortcut_menu_arrow_image_view_start;
                        break;
                    // An unexpected placement is reported as a non-fatal exception and the bottom
                    // arrow is used.
                    default: {
                        pointerArrowId = R.id.app_shortcut_menu_arrow_image_view_bottom;
                        IllegalArgumentException e = new IllegalArgumentException(
                                "App context menu placement is invalid, " + menuPlacement);
                        TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                        break;
                    }
                }
                shortcutMenuView.mPointerArrow = (ImageView) shortcutMenuView.findViewById(pointerArrowId);

                LayoutUtils.enable3dDrawing(mViewWrapper);

                // The wrapper joins the scene here, before its size, depth and position are set
                // below.
                mScene.addChild(mViewWrapper);

                // The menu takes the parent's depth so it draws at the same level.
                mViewWrapper.setWorldZ(appShortcutMenuParent.getWorldZ());

                // The wrapper grows by the arrow length on the axis the arrow sticks out on, so
                // the arrow fits outside the menu body.
                if (isPlacementAboveOrBelow(menuPlacement)
                        || menuPlacement == SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM) {
                    mViewWrapper.setSize(mViewWrapper.getWidth(), mViewWrapper.getHeight() + pointerLength);
                } else {
                    mViewWrapper.setSize(mViewWrapper.getWidth() + pointerLength, mViewWrapper.getHeight());
                }

                // Parent bounds are used only in the side-placement test for vertical centering.
                RectF parentBounds = ComponentTransform.calculateComponentBoundingRectOnScreen(appShortcutMenuParent);
                shortcutMenuView.rotatePointerImage(menuPlacement);

                // Anchor the menu to the icon if there is one
                Component componentToAnchorMenuTo =  pageItemView;
                // For icon views the menu is anchored to the icon image rather than the whole
                // item, unless there is no image.
                if(pageItemView instanceof IconLabelView) {
                    IconLabelView iconLabelView = (IconLabelView) pageItemView;
                    Component image = iconLabelView.getImage();
                    componentToAnchorMenuTo = (image == null) ? pageItemView : image;
                }
                RectF anchorBounds = ComponentTransform.calculateComponentBoundingRectOnScreen(componentToAnchorMenuTo);

                // relativeItemX shifts the anchor fraction for a centered menu; e.g. itemX 50 and
                // anchor width 100 give 0.5, so Layouter.place gets anchor fraction 0.5 - 0.5 = 0.
                float itemX = pageItemView.getX();
                float relativeItemX = itemX / anchorBounds.width();
                // Vertical distance of the item's center, or of its image offset by the image's y,
                // from the middle of the full display; negative means above the middle.
                float itemOffsetY = (componentToAnchorMenuTo instanceof Image
                        ? itemViewBounds.centerY() + componentToAnchorMenuTo.getY() * zoomFactor
                        : itemViewBounds.centerY()) - DisplayData.getDisplaySizeIncludingBars().y / 2f;
                float relativeItemY = itemOffsetY / (anchorBounds.height() * zoomFactor);

                // E.g. item width 100 and itemX 20: 50 + 20 = 70, under a 264-wide menu's half
                // width 132, so the menu is centered.
                boolean centerHorizontally = pageItemView.getWidth() / 2f + Math.abs(itemX) < menuSize.getWidth() / 2f;

                float menuHeight = menuSize.getHeight();
                // The item's vertical distance from the display middle plus half its height,
                // compared with half the menu height.
                float itemDistanceFromCenterY = Math.abs(itemOffsetY) + pageItemView.getHeight() / 2f;
                // For side placements, a menu taller than the span from anchor to parent, half
                // heights included, is also centered vertically.
                boolean menuTallerThanItemAndParent = isPlacementLeftOrRight(menuPlacement)
                        && menuHeight > Math.abs(anchorBounds.centerY() - parentBounds.centerY())
                        + anchorBounds.height() / 2f + parentBounds.height() / 2f;
                boolean centerVertically = itemDistanceFromCenterY <= menuHeight / 2f || menuTallerThanItemAndParent;

                // Horizontal alignment when the menu is wider than the item
                float anchorX;
                float offsetX;
                // A menu wider than the item is aligned to the item's right edge when itemX > 0
                // and to its left edge otherwise; offsetX, used only by side placements, shifts by
                // a tenth of the anchor in landscape.
                if (menuSize.getWidth() <= pageItemView.getWidth()) {
                    anchorX = 0.5f;
                    offsetX = 0f;
                } else if (itemX > 0f) {
                    offsetX = LayoutUtils.isLandscapeOrientation(mContext) ? -0.1f : 0f;
                    anchorX = 1f;
                } else {
                    anchorX = 0f;
                    offsetX = LayoutUtils.isLandscapeOrientation(mContext) ? 0.1f : 0f;
                }

                // Vertical alignment when the menu is taller than the item
                float anchorY;
                // A menu taller than the item lines up with the item's bottom when the item is at
                // or below the display middle, with its top otherwise.
                if (menuSize.getHeight() <= pageItemView.getHeight()) {
                    anchorY = 0.5f;
                } else if (itemOffsetY >= 0f) {
                    anchorY = 1f;
                } else {
                    anchorY = 0f;
                }

                float pointerHorizontalOffset;
                float pointerVerticalOffset;

                // Each case anchors the wrapper, then sets the pivot from which the update
                // listeners grow the outline during animation.
                switch (menuPlacement) {
                    case SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM:
                        if (centerHorizontally) {
                            Layouter.place(mViewWrapper, 0.5f, 1f, componentToAnchorMenuTo, 0.5f - relativeItemX, 0f);
                        } else {
                            Layouter.place(mViewWrapper, anchorX, 1f, componentToAnchorMenuTo, anchorX, 0f);
                        }
                        // Pivot x is moved by the horizontal offset so the outline grows from the
                        // point facing the item's center.
                        pointerHorizontalOffset = getPointerHorizontalOffset(menuPlacement, pageItemView);
                        shortcutMenuView.setPivotX((shortcutMenuView.getWidth() / 2f) - pointerHorizontalOffset);
                        pointerVerticalOffset = 0f;
                        break;
                    case SHORTCUT_MENU_PLACEMENT_BELOW_ITEM:
                        if (centerHorizontally) {
                            Layouter.place(mViewWrapper, 0.5f, 0f, componentToAnchorMenuTo, 0.5f - relativeItemX, 1f);
                        } else {
                            Layouter.place(mViewWrapper, anchorX, 0f, componentToAnchorMenuTo, anchorX, 1f);
                        }
                        pointerHorizontalOffset = getPointerHorizontalOffset(menuPlacement, pageItemView);
                        shortcutMenuView.setPivotX((shortcutMenuView.getWidth() / 2f) - pointerHorizontalOffset);

                        // The outline starts just past the arrow, so pivot y is the arrow length.
                        shortcutMenuView.setPivotY(shortcutMenuView.calculatePointerBaseToApexLength());
                        // The menu was anchored to the icon image, so it is moved down by the
                        // label height to clear the label.
                        if (pageItemView instanceof IconLabelView) {
                            IconLabelView iconLabelView = (IconLabelView) pageItemView;
                            Image labelView = iconLabelView.getLabelView();
                            if (labelView != null) {
                                float labelHeight = labelView.getHeight();
                                mViewWrapper.move(0, labelHeight);
                            }
                        }
                        // Read at the end to switch the arrow to the action-bar pointer drawable.
                        shortcutMenuView.mPointerAttachedToActionBar = true;
                        pointerVerticalOffset = 0f;
                        break;
                    case SHORTCUT_MENU_PLACEMENT_TO_LEFT_OF_ITEM:
                        if (centerVertically) {
                            Layouter.place(mViewWrapper, 1f, 0.5f, componentToAnchorMenuTo, 0f + offsetX,
                                    0.5f - relativeItemY);
                        } else {
                            Layouter.place(mViewWrapper, 1f, anchorY, componentToAnchorMenuTo, 0f + offsetX, anchorY);
                        }
                        // Offset measured by Layouter.measureBetweenY at the wrapper's mid
                        // position (0.5); the pivot y is shifted by it so the outline grows from
                        // the arrow.
                        pointerVerticalOffset = getPointerVerticalOffset(menuPlacement, pageItemView, 0.5f);
                        shortcutMenuView.setPivotY((shortcutMenuView.getHeight() / 2f) - pointerVerticalOffset);
                        pointerHorizontalOffset = 0f;
                        break;
                    case SHORTCUT_MENU_PLACEMENT_TO_RIGHT_OF_ITEM:
                        if (centerVertically) {
                            Layouter.place(mViewWrapper, 0f, 0.5f, componentToAnchorMenuTo, 1f + offsetX,
                                    0.5f - relativeItemY);
                        } else {
                            Layouter.place(mViewWrapper, 0f, anchorY, componentToAnchorMenuTo, 1f + offsetX, anchorY);
                        }
                        pointerVerticalOffset = getPointerVerticalOffset(menuPlacement, pageItemView, 0.5f);
                        // Right of the item the arrow is at the start, so the outline's left edge
                        // starts after the arrow length.
                        shortcutMenuView.setPivotX(shortcutMenuView.calculatePointerBaseToApexLength());
                        shortcutMenuView.setPivotY((shortcutMenuView.getHeight() / 2f) - pointerVerticalOffset);
                        pointerHorizontalOffset = 0f;
                        break;
                    case SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM: {
                        // E.g. scene 1920, bottom inset 96, anchor bottom 1500: 324 pixels, less
                        // the page indicator in landscape, divided by zoom 0.8 gives a move of 405
                        // down.
                        float parentBottomDistanceFromScreenEdge =
                                mScene.getHeight() - DisplayData.getBottomInset() - anchorBounds.bottom;
                        if (LayoutUtils.useLandscapeLayout(mScene)) {
                            parentBottomDistanceFromScreenEdge -= mContext.getResources().getDimensionPixelSize(R.dimen.page_indicator_size);
                        }
                        float moveY = parentBottomDistanceFromScreenEdge / zoomFactor;
                        if (centerHorizontally) {
                            Layouter.place(mViewWrapper, 0.5f, 1f, componentToAnchorMenuTo, 0.5f - relativeItemX, 1f);
                        } else {
                            Layouter.place(mViewWrapper, anchorX, 1f, componentToAnchorMenuTo, anchorX, 1f);
                        }
                        mViewWrapper.move(0, moveY);
                        shortcutMenuView.setPivotY(shortcutMenuView.calculatePointerBaseToApexLength());
                        shortcutMenuView.setPivotX((shortcutMenuView.getWidth() / 2f));
                        pointerVerticalOffset = 0f;
                        pointerHorizontalOffset = 0f;
                        break;
                    }
                    // An unexpected placement is reported as a non-fatal exception and the wrapper
                    // stays where it is.
                    default: {
                        IllegalArgumentException e = new IllegalArgumentException("App context menu placement is invalid, " + menuPlacement);
                        TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                        pointerVerticalOffset = 0f;
                        pointerHorizontalOffset = 0f;
                        break;
                    }
                }

                // Rounds the wrapper to whole pixels before the offsets below are measured.
                Layouter.snapToPixel(mViewWrapper);

                boolean moveAbovePivotNeeded = false;
                boolean attachedAtTheBottom = false;

                // Keep the pointer off the headers when the menu is placed to a side of the item
                if (isPlacementLeftOrRight(menuPlacement)) {
                    // With notifications shown, the arrow is checked against the gap between the
                    // two menus.
                    if (alignmentAllowsMenuGap(notificationMenuAlignment)) {
                        // Relative position of the gap between the menus
                        float notificationToEdgeOfMenuDistance;
                        if (!alignmentAllowsMenuGap(notificationMenuAlignment)) {
                            notificationToEdgeOfMenuDistance = Float.MIN_VALUE;
                        } else {
                            // Fraction of the wrapper height from the top to the middle of the
                            // gap; e.g. notification part 200, spacing 16, wrapper 600 give (200 +
                            // 8) / 600 ≈ 0.347, or 0.653 when notifications are at the bottom.
                            notificationToEdgeOfMenuDistance = (notificationMenuSize.getHeight()
                                    + getMenuSpacing() / 2f) / mViewWrapper.getHeight();
                            if (notificationMenuAlignment != NOTIFICATION_MENU_ALIGN_TOP) {
                                notificationToEdgeOfMenuDistance = 1f - notificationToEdgeOfMenuDistance;
                            }
                        }

                        float pointerBaseLength =
                                shortcutMenuView.calculatePointerBaseLength();

                        Resources contextResources = mContext.getResources();
                        // Header height plus half the gap, less half the arrow base; e.g. 48 + 8 -
                        // 12 = 44.
                        float headerNotificationMenuDistance =
                                contextResources.getDimensionPixelSize(R.dimen.app_notification_header_height)
                                        + getMenuSpacing() / 2f - pointerBaseLength / 2f;

                        // Offset from the item to the gap position computed above.
                        float pointerVerticalGlobalOffset = getPointerVerticalOffset(menuPlacement,
                                pageItemView, notificationToEdgeOfMenuDistance);

                        // The sign of this offset sets the direction of any corrective move and is
                        // kept for the attach-pointer decision below.
                        attachedAtTheBottom = pointerVerticalGlobalOffset < 0;

                        // Tip too close to the gap: the menu moves by the shortfall in screen
                        // pixels; e.g. distance 44, offset 30, zoom 1 moves it 14, down for a
                        // non-negative offset and up otherwise.
                        if (Math.abs(pointerVerticalGlobalOffset)
                                < headerNotificationMenuDistance) {

                            int offset = Math.round(((headerNotificationMenuDistance
                                    - Math.abs(pointerVerticalGlobalOffset)) * zoomFactor));

                            if (pointerVerticalGlobalOffset >= 0) {
                                mViewWrapper.move(0, offset);
                                pointerVerticalOffset += offset;
                            } else {
                                mViewWrapper.move(0, -offset);
                                pointerVerticalOffset -= offset;
                                shortcutMenuView.mPointerAttachedToActionBar = true;
                            }

                            // The pivot must follow the moved arrow, so it is recomputed near the
                            // end.
                            moveAbovePivotNeeded = true;

                        } else if (attachedAtTheBottom) {
                            boolean notificationsOnTop = notificationMenuAlignment == NOTIFICATION_MENU_ALIGN_TOP;

                            // No check is made for an expanded bar with notifications on top.
                            if (!(actionBarStyle == SHORTCUT_ACTION_BAR_EXPANDED && notificationsOnTop)) {
                                // The header height depends on alignment: the action bar height
                                // when notifications are on top, the notification header height
                                // otherwise, plus half the gap.
                                float headerMenuDistance = (notificationsOnTop
                                        ? contextResources.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height)
                                        : contextResources.getDimensionPixelSize(R.dimen.app_notification_header_height))
                                        + getMenuSpacing() / 2f;

                                // A window of half the arrow base on either side of the header
                                // line; a tip inside it would overlap the header edge.
                                float minDistance = headerMenuDistance - (pointerBaseLength / 2);
                                float maxDistance = headerMenuDistance + (pointerBaseLength / 2);

                                int offset = moveMenuToRemovePointerHeaderOverlapIfNeeded(
                                        Math.abs(pointerVerticalGlobalOffset),
                                        minDistance,
                                        maxDistance, shortcutMenuView);
                                if (offset != 0) {
                                    pointerVerticalOffset += offset;
                                    moveAbovePivotNeeded = true;
                                }
                            }
                        }
                    } else {
                        attachedAtTheBottom = true;
                    }

                    // When no move happened yet, the same check is made with the offset measured
                    // at position 0 against the first header.
                    if (!moveAbovePivotNeeded) {
                        // With notifications at the bottom or absent, the shortcut part with its
                        // action bar comes first.
                        boolean actionBarOnTop = notificationMenuAlignment == NOTIFICATION_MENU_ALIGN_BOTTOM
                                || notificationMenuAlignment == NOTIFICATION_MENU_ALIGN_NONE;

                        if (!(actionBarStyle == SHORTCUT_ACTION_BAR_EXPANDED && actionBarOnTop)) {
                            Resources contextResources = mContext.getResources();
                            int headerHeight;
                            if (actionBarOnTop) {
                                headerHeight = contextResources.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height);
                            } else {
                                headerHeight = contextResources.getDimensionPixelSize(R.dimen.app_notification_header_height);
                            }
                            int pointerBaseLength = shortcutMenuView.calculatePointerBaseLength();
                            // E.g. bar height 56 and arrow base 24: tips strictly between 44 and
                            // 68 move the menu.
                            float minDistance = headerHeight - pointerBaseLength / 2f;
                            float maxDistance = headerHeight + pointerBaseLength / 2f;

                            float pointerVerticalNoneOffset = getPointerVerticalOffset(menuPlacement,
                                    pageItemView, 0f);
                            int offset = moveMenuToRemovePointerHeaderOverlapIfNeeded(
                                    Math.abs(pointerVerticalNoneOffset), minDistance,
                                    maxDistance, shortcutMenuView);
                            if (offset != 0) {
                                moveAbovePivotNeeded = true;
                                pointerVerticalOffset += offset;
                            }
                        }
                    }
                }

                // The collapsed style adds nothing here, though the flag may already be set above;
                // the expanded style decides by whether the arrow meets the expanded action block.
                boolean attachPointerToActionBar;

                if (actionBarStyle != SHORTCUT_ACTION_BAR_EXPANDED) {
                    attachPointerToActionBar = false;
                } else if (!shortcutMenuView.mModel.hasNotifications()) {
                    attachPointerToActionBar = true;
                } else {
                    switch (shortcutMenuView.mPlacement) {
                        case SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM:
                            attachPointerToActionBar =
                                    shortcutMenuView.mNotificationMenuAlignment == NOTIFICATION_MENU_ALIGN_TOP;
                            break;
                        case SHORTCUT_MENU_PLACEMENT_BELOW_ITEM:
                            attachPointerToActionBar =
                                    shortcutMenuView.mNotificationMenuAlignment == NOTIFICATION_MENU_ALIGN_BOTTOM;
                            break;
                        case SHORTCUT_MENU_PLACEMENT_TO_LEFT_OF_ITEM:
                        case SHORTCUT_MENU_PLACEMENT_TO_RIGHT_OF_ITEM: {
                            boolean menuIsAlignedTop =
                                    shortcutMenuView.mNotificationMenuAlignment == NOTIFICATION_MENU_ALIGN_TOP;
                            // True exactly when attachedAtTheBottom equals menuIsAlignedTop.
                            attachPointerToActionBar = (attachedAtTheBottom && menuIsAlignedTop
                                    || !attachedAtTheBottom && !menuIsAlignedTop);
                            break;
                        }
                        case SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM:
                            attachPointerToActionBar = true;
                            break;
                        default: {
                            // An unexpected placement is reported as a non-fatal exception and the
                            // arrow is not attached.
                            IllegalArgumentException e = new IllegalArgumentException("App context menu placement is invalid, " + shortcutMenuView.mPlacement);
                            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                            attachPointerToActionBar = false;
                            break;
                        }
                    }
                }

                if(attachPointerToActionBar) {
                    shortcutMenuView.mPointerAttachedToActionBar = true;
                }

                // The arrow switches to the action-bar drawable, and rotatePointerImage runs again
                // after the image change.
                if (shortcutMenuView.mPointerAttachedToActionBar) {
                    shortcutMenuView.mPointerArrow.setImageResource(R.drawable.shortcutmenu_pointer_sys);
                    shortcutMenuView.rotatePointerImage(shortcutMenuView.mPlacement);
                }

                // The pivot follows the vertical moves made above so the animation grows from the
                // arrow's new spot.
                if (moveAbovePivotNeeded) {
                    shortcutMenuView.setPivotY((shortcutMenuView.getHeight() / 2f) - pointerVerticalOffset);
                }

                float absHorizontalGlobalOffset = Math.abs(pointerHorizontalOffset);
                float absVerticalGlobalOffset = Math.abs(pointerVerticalOffset);

                // The sign of each offset picks the padding side: vertical by
                // pointerVerticalOffset, horizontal by which half the item is in.
                boolean pointerTop = pointerVerticalOffset < 0;
                boolean pointerRight = itemX > 0;

                // Move arrow to edge of view.

                // Horizontal offset
                {
                    // The doubled offset is put as padding on one side only; for an image centered
                    // in its view that shifts it by the plain offset, e.g. offset 15 on a
                    // right-hand item gives 30 left padding.
                    int left = 0;
                    int right = 0;

                    if (pointerRight) {
                        left += Math.round(absHorizontalGlobalOffset) * 2;
                    } else {
                        right += Math.round(absHorizontalGlobalOffset) * 2;
                    }

                    int top = 0;
                    int bottom = 0;

                    // Vertical offset
                    if (pointerTop) {
                        top += Math.round(absVerticalGlobalOffset) * 2;
                    } else {
                        bottom += Math.round(absVerticalGlobalOffset) * 2;
                    }

                    shortcutMenuView.mPointerArrow.setPadding(left, top,
                            right, bottom);
                }
                shortcutMenuView.mPointerArrow.setVisibility(View.VISIBLE);

                // Both animations use the wrapper's size at this moment, arrow included.
                SizeF menuCurrentScale = new SizeF(mViewWrapper.getWidth(), mViewWrapper.getHeight());
                startAnimation(shortcutMenuView, menuCurrentScale,
                        pointerLength, menuPlacement, true);

                // The tracking session opened here is stopped in removeMenuFromSceneIfNeeded when
                // removal succeeds.
                IddTracking.startIddSession("app_context_menu");
                // IDD tracking
                IddTracking.trackAction(item.getPageViewName(),
                        "open_context_menu",
                        new TrackingTarget(item, model.getMaximumNumberOfShortcuts(),  numberOfNotificationItems),
                        "app_context_menu");
                // Reached only after the menu was added to the scene and its open animation
                // started.
                showingMenu = true;
            }
        }
        return showingMenu;
    }

    private boolean isMenuOpen() {
        // A menu counts as open from openMenu until its wrapper is removed, including during its
        // close animation.
        return mViewWrapper != null;
    }

    private static boolean alignmentAllowsMenuGap(int notificationMenuAlignment) {
        // True only for the two alignments that put a gap between notification and shortcut parts;
        // NONE has no notification part.
        return notificationMenuAlignment == NOTIFICATION_MENU_ALIGN_TOP ||
                notificationMenuAlignment == NOTIFICATION_MENU_ALIGN_BOTTOM;
    }

    /**
     * Spacing in pixels between the two parts, read from resources on each call.
     */
    private int getMenuSpacing() {
        return mContext.getResources()
                .getDimensionPixelSize(R.dimen.app_context_menus_spacing);
    }

    /**
     * Closes the menu. It is animated if requested and no open animation is running,
     * otherwise any running animation is canceled and the menu removed at once.
     * @return true if the menu was removed or its close animation was started.
     */
    public final boolean closeMenuIfNeeded(final boolean animate) {
        // Animated requests start a close animation only when nothing runs; during a close
        // animation they do nothing and return false. During an open animation, or when not
        // animated, any animation is canceled and the menu removed at once.
        boolean closed = false;
        if (animate && !(isAnimationRunning() && mAnimation.openAnimation)) {
            // A close animation already running, or no menu, leaves closed false.
            if (!(isAnimationRunning() && !mAnimation.openAnimation) && isMenuOpen()) {
                ShortcutMenuView view = (ShortcutMenuView)mViewWrapper.getView().findViewById(
                        R.id.app_shortcut_menu_view);
                // The view is torn down before the animation starts, and again on removal.
                view.tearDownView();
                int placement = view.getMenuPlacement();
                // The close animation shrinks from the wrapper's current size, arrow included.
                SizeF menuCurrentScale = new SizeF(mViewWrapper.getWidth(), mViewWrapper.getHeight());
                startAnimation(view, menuCurrentScale, view.calculatePointerBaseToApexLength(), placement, false);
                closed = true;
            }
        } else {
            // Canceling fires the listener's cancel and end callbacks; with wasCanceled set, end
            // does not remove the menu, so it is removed right after.
            if (isAnimationRunning()) {
                mAnimation.animatorSet.cancel();
                mAnimation = null;
            }

            // Returns whether the wrapper actually left the scene.
            closed = removeMenuFromSceneIfNeeded();
        }
        return closed;
    }

    /**
     * Safe to call repeatedly: without a wrapper it does nothing and returns false.
     */
    final boolean removeMenuFromSceneIfNeeded() {
        boolean wasRemoved = false;
        if (mViewWrapper != null) {
            ShortcutMenuView view = (ShortcutMenuView)mViewWrapper.getView().findViewById(
                    R.id.app_shortcut_menu_view);
            view.tearDownView();
            mViewWrapper.setWidth(0);
            mViewWrapper.setHeight(0);
            wasRemoved = mViewWrapper.removeFromScene();
            // The field is cleared even if removeFromScene reports failure, so isMenuOpen turns
            // false either way; the tracking session stops only on success.
            mViewWrapper = null;
            if (wasRemoved) {
                IddTracking.stopIddSession("app_context_menu");
            }
            // Cancel any pending posts.
            mHandler.removeCallbacksAndMessages(null);
        }
        return wasRemoved;
    }

    /**
     * If pointer tip is inside ({@code lowerLimit}, {@code upperLimit}) range then
     * the menu is moved so the pointer no longer overlaps the header.
     * @param pointerPosition Absolute pointer tip position.
     * @param lowerLimit Lower limit of the header range.
     * @param upperLimit Upper limit of the header range.
     * @return Offset moved in current coordinates.
     */
    private int moveMenuToRemovePointerHeaderOverlapIfNeeded(
            float pointerPosition, float lowerLimit, float upperLimit,
            ShortcutMenuView shortcutMenuView) {
        // E.g. limits 44 and 68: a tip at 50 moves the menu round(50 - 44) = 6 and marks the arrow
        // attached; a tip at 30 is only marked; a tip at 68 or more changes nothing.
        int offset = 0;
        if (lowerLimit < pointerPosition && pointerPosition < upperLimit) {
            offset = Math.round(pointerPosition - lowerLimit);
            mViewWrapper.move(0, offset);
            shortcutMenuView.mPointerAttachedToActionBar = true;
        } else if (pointerPosition < upperLimit) {
            shortcutMenuView.mPointerAttachedToActionBar = true;
        }

        return offset;
    }

    private float getPointerVerticalOffset(int placement, final Component appItemView, float position) {
        // Zero for every placement except left and right.
        float verticalOffset =  0.0f;

        if(isPlacementLeftOrRight(placement)) {
            if(appItemView instanceof IconLabelView) {
                IconLabelView iconLabelView = (IconLabelView) appItemView;
                // For icon views the offset is measured from the icon image, matching the anchor
                // used in openMenu.
                verticalOffset = Layouter.measureBetweenY(iconLabelView.getImage(), mViewWrapper, position);
            } else {
                verticalOffset = Layouter.measureBetweenY(appItemView, mViewWrapper, position);
            }

        }

        return verticalOffset;
    }

    private float getPointerHorizontalOffset(int placement, final Component appItemView) {
        // Zero for every placement except above and below, including the widget placement.
        float offset = 0.0f;

        if(isPlacementAboveOrBelow(placement)) {
            final Component from = this.mViewWrapper;
            Component to = appItemView;
            // Item center in world x, made local to the wrapper; the result is the wrapper's own
            // center minus that. E.g. wrapper at world 100 with center 132 and item center at 250:
            // local 150, offset 132 - 150 = -18.
            final float globalX
                    = to.getWorldX() + to.getPointX(0.5f, 0);
            final float localX = globalX - from.getWorldX();
            final float localPointX = from.getPointX(0.5f, 0);
            offset = localPointX - localX;
        }

        return offset;
    }

    private static boolean isPlacementLeftOrRight(int placement) {
        // WIDGET_AT_BOTTOM is neither left/right nor above/below, so callers test it separately.
        boolean isPlacementLeftOrRight = false;
        if (placement == SHORTCUT_MENU_PLACEMENT_TO_LEFT_OF_ITEM
                || placement == SHORTCUT_MENU_PLACEMENT_TO_RIGHT_OF_ITEM) {
            isPlacementLeftOrRight = true;
        }
        return isPlacementLeftOrRight;
    }

    private static boolean isPlacementAboveOrBelow(int placement) {
        boolean isPlacementAboveOrBelow = false;
        if (placement == SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM
                || placement == SHORTCUT_MENU_PLACEMENT_BELOW_ITEM) {
            isPlacementAboveOrBelow = true;
        }
        return isPlacementAboveOrBelow;
    }

    /**
     * Ignored with no menu shown; otherwise a delayed refresh is scheduled if the package matches.
     */
    @Override
    public final void onNotificationPosted(UserPackage userPackage, NotificationKeyData notificationKey,
            boolean shouldBeFilteredOut) {
        if (isMenuOpen()) {
            updateNotificationMenuIfNeededAsync(userPackage);
        }
    }

    @Override
    public final void onNotificationRemoved(UserPackage userPackage, NotificationKeyData notificationKey) {
        if (isMenuOpen()) {
            updateNotificationMenuIfNeededAsync(userPackage);
        }
    }

    /**
     * A full refresh never updates an open menu; only per-notification events do.
     */
    @Override
    public final void onNotificationFullRefresh(List<StatusBarNotification> notifications) {
        // don't care
    }

    /**
     * Schedules a refresh of the notification menu if the open menu shows
     * notifications of the given package.
     */
    final void updateNotificationMenuIfNeededAsync(UserPackage userPackage) {
        // While a refresh is pending, further events are dropped, so a burst within one second
        // yields one refresh.
        if (!(mHandler.hasMessages(MSG_UPDATE_NOTIFICATION_MENU))) {
            ShortcutMenuModel model = getModel();
            boolean userPackageMatches = false;
            // Only a menu that already shows notifications is refreshed; a menu opened without
            // them never gains a notification part.
            if (model != null && model.hasNotifications()) {
                Item item = model.mItem;
                // Matching is by package name and user together, so the same app in another
                // profile does not match.
                userPackageMatches = new UserPackage(item.getPackageName(), item.getUser()).equals(userPackage);
            }

            if (userPackageMatches) {
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_NOTIFICATION_MENU, HANDLER_DELAY_UPDATE_NOTIFICATION);
            }
        }
    }

    /**
     * @return the model of the open menu, or null if no menu is open.
     */
    final ShortcutMenuModel getModel() {
        // Null when no menu is shown or the menu view is not found in the wrapper.
        ShortcutMenuModel res = null;
        if (mViewWrapper != null) {
            ShortcutMenuView shortcutMenuView =
                    (ShortcutMenuView) mViewWrapper.getView().findViewById(R.id.app_shortcut_menu_view);
            if (shortcutMenuView != null) {
                res = shortcutMenuView.getShortcutMenuModel();
            }
        }

        return res;
    }

    /**
     * Custom outline provider used to show menu using "zoom in" or "zoom out"
     * animation effect when opened or closed.
     */
    private static final class ShortcutMenuOutlineProvider extends ViewOutlineProvider {
        /**
         * Rectangle of the current outline, rewritten by the update listeners on every animation
         * frame.
         */
        final Rect outlineRect = new Rect();
        final float defaultRadius;
        float currentRadius;

        ShortcutMenuOutlineProvider(Context context) {
            defaultRadius = context.getResources()
                    .getDimensionPixelSize(R.dimen.app_shortcut_menu_round_rect_default_radius);
            currentRadius = defaultRadius;
        }

        final void updateOutlineRect(int left, int top, int right, int bottom) {
            outlineRect.set(left, top, right, bottom);
            // The radius is capped at half the rectangle's height; e.g. default 16 and a
            // 10-pixel-high frame give 5.
            currentRadius = Math.min(defaultRadius, outlineRect.height() / 2f);
        }

        @Override
        public final void getOutline(View view, Outline outline) {
            // Called by the framework when the outline is invalidated, so each frame shows the
            // latest rectangle and radius.
            outline.setRoundRect(outlineRect, currentRadius);
        }

        @Override
        public final String toString() {
            return "ShortcutMenuOutlineProvider [outlineRect=" + outlineRect
                    + ", defaultRadius=" + defaultRadius + ", currentRadius=" + currentRadius
                    + "]";
        }
    }

    /**
     * Listener tying one AnimatorSet to the menu view and to mAnimation; it toggles outline
     * clipping and, for closing, removes the menu when done.
     */
    private final class ShortcutMenuAnimation implements Animator.AnimatorListener {
        /**
         * Read by closeMenuIfNeeded to tell an opening from a closing animation.
         */
        final boolean openAnimation;

        final AnimatorSet animatorSet;

        final ShortcutMenuView menuView;

        /**
         * Set on cancel so the end callback that follows skips restoring and removal.
         */
        boolean wasCanceled = false;

        ShortcutMenuAnimation(final AnimatorSet animatorSet,
                              final boolean openAnimation,
                              final ShortcutMenuView menuView) {
            this.animatorSet = animatorSet;
            this.openAnimation = openAnimation;
            this.menuView = menuView;
        }

        @Override
        public final void onAnimationStart(Animator animation) {
            // Clipping to the animated outline is on only while the animation runs.
            menuView.setOutlineProvider(mViewOutlineProvider);
            menuView.setClipToOutline(true);
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
            wasCanceled = true;
            // Clearing here makes isAnimationRunning false right away on cancel.
            mAnimation = null;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // After a cancel the clip stays and nothing is removed; closeMenuIfNeeded, which
            // cancels, removes the menu itself.
            if (!wasCanceled) {
                // Restore the default outline once the animation is done.
                menuView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                menuView.setClipToOutline(false);

                // Remove view wrapper when closing is done.
                if (!openAnimation) {
                    removeMenuFromSceneIfNeeded();
                }
            }
            // Cleared in every case so a finished animation no longer blocks openMenu.
            mAnimation = null;
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
            // NOOP
        }

        @Override
        public final String toString() {
            return "ShortcutMenuAnimation [openAnimation=" + openAnimation
                    + ", animatorSet=" + animatorSet + ", menuView=" + menuView
                    + ", wasCanceled=" + wasCanceled + "]";
        }
    }

    /**
     * Outline for a menu left of the item: the edge at bubbleWidth stays fixed while the left edge
     * and the top and bottom move with the ratio.
     */
    private static final class ShortcutMenuPlacementLeftUpdateListener
            extends ShortcutMenuAnimatorUpdateListener {
        final float totalHeight, bubbleWidth;

         ShortcutMenuPlacementLeftUpdateListener(final ShortcutMenuView menuView,
                                                 final ShortcutMenuOutlineProvider outlineProvider,
                                                 final float totalHeight,
                                                 final float bubbleWidth) {
            super(menuView, outlineProvider);
            this.totalHeight = totalHeight;
            this.bubbleWidth = bubbleWidth;
        }

        @Override
        protected final void calculateOutlineRect(
                final float animatedValueRatio,
                final Rect outlineRect) {
            //
            //   Menu contracting when closing menu to the left of item
            //   view, an intermediate frame in the middle of the
            //   CLOSING animation.
            //
            //      PageItemView
            //      +-------+
            //      |       |
            //      +-------+----+
            //      |            |
            //      |            |\    <-- progress arrow (animatedValueRatio)
            //      |            |/|
            //      |            | |
            //      +------------+ |
            //      +--------------+
            //

            float mark = (1 - animatedValueRatio) * bubbleWidth;
            // E.g. ratio 0.5, bubbleWidth 300, pivotY 200, totalHeight 600: rect left 150, top
            // 100, right 300, bottom 400; ratio 1 gives 0..300 by 0..600.
            float targetOffsetTop = (1 - animatedValueRatio) * menuView.getPivotY();
            float targetOffsetBottom = menuView.getPivotY() +  (totalHeight - menuView.getPivotY()) * animatedValueRatio;

            outlineRect.set(
                    Math.round(mark),
                    Math.round(targetOffsetTop),
                    Math.round(bubbleWidth),
                    Math.round(targetOffsetBottom));
        }
    }

    /**
     * Outline for a menu right of the item: the left edge stays at pivot x, which openMenu sets to
     * the arrow length.
     */
    private static final class ShortcutMenuPlacementRightUpdateListener
            extends ShortcutMenuAnimatorUpdateListener {
        final float totalHeight, bubbleWidth;

        ShortcutMenuPlacementRightUpdateListener(final ShortcutMenuView menuView,
                                                 final ShortcutMenuOutlineProvider outlineProvider,
                                                 final float totalHeight,
                                                 final float bubbleWidth) {
            super(menuView, outlineProvider);
            this.totalHeight = totalHeight;
            this.bubbleWidth = bubbleWidth;
        }

        @Override
        protected final void calculateOutlineRect(
                final float animatedValueRatio,
                final Rect outlineRect) {
            //
            //   Menu contracting when closing menu to the right of item
            //   view, an intermediate frame in the middle of the
            //   CLOSING animation.
            //
            //          +-------+
            //          |       |
            //          +-------+
            // /|   +------------+
            /// |   |            |
            //\ |   |            |
            // \|   |            |
            //      +------------+
            //
            //

            float mark = menuView.getPivotX() + (bubbleWidth * (animatedValueRatio));
            // E.g. pivot 12 x, 200 y, bubbleWidth 300, totalHeight 600, ratio 0.5: rect 12..162 by
            // 100..400; ratio 1 gives 12..312 by 0..600.
            float targetOffsetTop = menuView.getPivotY() * (1 - animatedValueRatio);
            float targetOffsetBottom = menuView.getPivotY() +  (totalHeight - menuView.getPivotY()) * animatedValueRatio;

            outlineRect.set(
                    Math.round(menuView.getPivotX()),
                    Math.round(targetOffsetTop),
                    Math.round(mark),
                    Math.round(targetOffsetBottom));
        }
    }

    /**
     * Outline for menus below the item and at the bottom: the top edge stays at pivot y, which
     * openMenu sets to the arrow length.
     */
    private static final class ShortcutMenuPlacementBelowUpdateListener
            extends ShortcutMenuAnimatorUpdateListener {
        final float totalWidth, bubbleHeight;

        ShortcutMenuPlacementBelowUpdateListener(final ShortcutMenuView menuView,
                                                 final ShortcutMenuOutlineProvider outlineProvider,
                                                 final float totalWidth,
                                                 final float bubbleHeight) {
            super(menuView, outlineProvider);
            this.totalWidth = totalWidth;
            this.bubbleHeight = bubbleHeight;
        }

        @Override
        protected final void calculateOutlineRect(
                final float animatedValueRatio,
                final Rect outlineRect) {
            //
            //   Menu expanding when opening menu below item view,
            //   an intermediate frame in the middle of the
            //   OPENING animation.
            //
            //          PageItemView
            //             +-------+
            //             |       |
            //             +-------+
            //    +------------------------+
            //    |                        |
            //    |________________________|  <--- progress (animatedValueRatio)
            //

            float targetOffsetLeft = menuView.getPivotX() * (1 - animatedValueRatio);
            // E.g. pivot 132 x, 12 y, totalWidth 264, bubbleHeight 400, ratio 0.5: rect 66..198 by
            // 12..212.
            float targetOffsetRight = menuView.getPivotX() + (totalWidth - menuView.getPivotX()) * animatedValueRatio;
            float mark = menuView.getPivotY() + (bubbleHeight * (animatedValueRatio));
            outlineRect.set(
                    Math.round(targetOffsetLeft),
                    Math.round(menuView.getPivotY()),
                    Math.round(targetOffsetRight),
                    Math.round(mark));
        }
    }

    /**
     * Outline for a menu above the item: the bottom edge stays at bubbleHeight, where the body
     * meets the arrow.
     */
    private static final class ShortcutMenuPlacementAboveUpdateListener
            extends ShortcutMenuAnimatorUpdateListener {
        final float totalWidth;
        final float bubbleHeight;

        ShortcutMenuPlacementAboveUpdateListener(final ShortcutMenuView menuView,
                                                 final ShortcutMenuOutlineProvider outlineProvider,
                                                 final float totalWidth,
                                                 final float bubbleHeight) {
            super(menuView, outlineProvider);
            this.totalWidth = totalWidth;
            this.bubbleHeight = bubbleHeight;
        }

        @Override
        protected final void calculateOutlineRect(
                final float animatedValueRatio,
                final Rect outlineRect) {


            //   _______________________    <--- current progress during OPENING
            //  |                       |
            //  |                       |
            //  |                       |
            //  |                       |
            //  |_______________________|
            //
            //          PageItemView
            //            +-------+
            //            |       |
            //            +-------+

            final float targetOffsetLeft = menuView.getPivotX() * (1 - animatedValueRatio);
            // E.g. pivot x 132, totalWidth 264, bubbleHeight 400, ratio 0.25: rect 99..165 by
            // 300..400.
            final float targetOffsetRight = menuView.getPivotX() + (totalWidth - menuView.getPivotX()) * animatedValueRatio;
            final float targetOffsetTop = (bubbleHeight * (1 - animatedValueRatio));

            outlineRect.set(
                    Math.round(targetOffsetLeft),
                    Math.round(targetOffsetTop),
                    Math.round(targetOffsetRight),
                    Math.round(bubbleHeight));
        }
    }

    /**
     * Per-frame outline update shared by all placements; subclasses only supply the rectangle for
     * a ratio.
     */
    private abstract static class ShortcutMenuAnimatorUpdateListener
            implements ValueAnimator.AnimatorUpdateListener {
        final Rect outlineRect = new Rect();
        final ShortcutMenuView menuView;
        final ShortcutMenuOutlineProvider outlineProvider;

        ShortcutMenuAnimatorUpdateListener(final ShortcutMenuView menuView,
                                           final ShortcutMenuOutlineProvider outlineProvider) {
            this.menuView = menuView;
            this.outlineProvider = outlineProvider;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each frame the rectangle is computed for the ratio, handed to the shared provider
            // (which recomputes its radius), the alpha set to the same ratio and the outline
            // invalidated.
            final Object value = animation.getAnimatedValue();
            if (value instanceof Float) {
                final float animatedValueRatio = (Float) value;
                calculateOutlineRect(animatedValueRatio, outlineRect);
                outlineProvider.updateOutlineRect(
                        outlineRect.left, outlineRect.top, outlineRect.right, outlineRect.bottom);
                menuView.setAlpha(animatedValueRatio);
                menuView.invalidateOutline();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Below API level 22 the view also needs to be invalidated
                    // during the bound animation.
                    menuView.invalidate();
                }
            } else {
                // ofFloat animators yield Float values; anything else is rejected with an
                // exception.
                throw new IllegalArgumentException();
            }
        }

        /**
         * Depending on how menu is placed on screen from the {@link PageItemView} menu
         * is outlined in different directions (rectangle).
         */
        protected abstract void calculateOutlineRect(float animatedValueRatio, Rect outlineRect);
    }

    /**
     * Open runs 0 to 1 and close 1 to 0, so the same formulas grow or shrink the outline; the
     * outline is zeroed first so nothing shows before the first frame.
     */
    private void startAnimation(final ShortcutMenuView shortcutMenuView, final SizeF menuContainerSize,
            final int pointerBaseToApexLength, final int placement,
            final boolean openAnimation) {

        final ValueAnimator valueAnimator;
        if (openAnimation) {
            valueAnimator = ValueAnimator.ofFloat(0, 1);
        } else {
            valueAnimator = ValueAnimator.ofFloat(1, 0);
        }

        valueAnimator.setDuration(MENU_ANIMATION_DURATION);
        valueAnimator.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        mViewOutlineProvider.updateOutlineRect(0, 0, 0, 0);

        ShortcutMenuAnimatorUpdateListener listener = null;
        switch (placement) {
            case SHORTCUT_MENU_PLACEMENT_ABOVE_ITEM: {
                // The body height leaves out the arrow, which sticks out vertically in this
                // placement.
                float height = menuContainerSize.getHeight() - pointerBaseToApexLength;

                listener = new ShortcutMenuPlacementAboveUpdateListener(shortcutMenuView,
                        mViewOutlineProvider,
                        menuContainerSize.getWidth(), height);
            }
            break;
            case SHORTCUT_MENU_PLACEMENT_BELOW_ITEM:
            // The widget placement shares the below formulas, since its pivot y is also the arrow
            // length.
            case SHORTCUT_MENU_PLACEMENT_WIDGET_AT_BOTTOM: {
                final float height = menuContainerSize.getHeight() - pointerBaseToApexLength;

                listener = new ShortcutMenuPlacementBelowUpdateListener(shortcutMenuView,
                        mViewOutlineProvider,
                        menuContainerSize.getWidth(), height);
            }
            break;
            case SHORTCUT_MENU_PLACEMENT_TO_LEFT_OF_ITEM: {
                // For side placements the arrow sticks out horizontally, so it is taken off the
                // width instead.
                final float width = menuContainerSize.getWidth() - pointerBaseToApexLength;

                listener = new ShortcutMenuPlacementLeftUpdateListener(shortcutMenuView,
                        mViewOutlineProvider,
                        menuContainerSize.getHeight(), width);
            }
            break;
            case SHORTCUT_MENU_PLACEMENT_TO_RIGHT_OF_ITEM: {
                final float width = menuContainerSize.getWidth() - pointerBaseToApexLength;

                listener = new ShortcutMenuPlacementRightUpdateListener(shortcutMenuView,
                        mViewOutlineProvider,
                        menuContainerSize.getHeight(), width);
            }
            break;
            default:
                // An unexpected placement is reported as a non-fatal exception and no update
                // listener is created.
                IllegalArgumentException e = new IllegalArgumentException("App context menu placement is invalid, " + placement);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                break;
        }

        valueAnimator.addUpdateListener(listener);

        final AnimatorSet animatorSet = new AnimatorSet();
        // mAnimation is set before the set starts, so isAnimationRunning is true from the first
        // frame.
        mAnimation = new ShortcutMenuAnimation(
                animatorSet, openAnimation, shortcutMenuView);
        animatorSet.addListener(mAnimation);
        mAnimation.animatorSet.play(valueAnimator);

        mAnimation.animatorSet.start();
    }

    /**
     * Covers both opening and closing animations; openMenu and the touch handler use it to refuse
     * or hurry actions.
     */
    final boolean isAnimationRunning() {
        return mAnimation != null;
    }

    /**
     * Refreshes the notification part of the open menu.
     */
    public static final class AppContextMenuHandler extends Handler {
        /**
         * Weak reference so the handler does not keep the manager alive.
         */
        private final WeakReference<ShortcutMenuManager> mManager;

        /**
         * Created on the thread that builds the manager and uses that thread's looper.
         */
        public AppContextMenuHandler(final ShortcutMenuManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Nothing happens once the manager has been collected.
            ShortcutMenuManager manager = mManager.get();
            if (manager != null) {
                switch (msg.what) {
                    case MSG_UPDATE_NOTIFICATION_MENU:
                        // Null when the menu was removed between scheduling and delivery.
                        final ShortcutMenuModel model = manager.getModel();

                        if (model != null) {
                            if (model.hasNotifications()) {
                                ShortcutMenuView shortcutMenuView = (ShortcutMenuView) manager.mViewWrapper.getView().findViewById(
                                        R.id.app_shortcut_menu_view);
                                // Event count and container height are read before and after
                                // reloading the data; a drop in count closes the menu with
                                // animation, otherwise the header count and the single
                                // notification item are refreshed.
                                int beforeUpdate = model.getTotalNumberOfNotificationEvents();
                                int beforeLength = shortcutMenuView.calculateNotificationContainerHeight();
                                model.updateNotificationDataList(manager.mContext, true);
                                int afterUpdate = model.getTotalNumberOfNotificationEvents();
                                int afterLength = shortcutMenuView.calculateNotificationContainerHeight();

                                if (afterUpdate < beforeUpdate) {
                                    manager.closeMenuIfNeeded(true);
                                } else {
                                    // True when the notification container grew with the new data.
                                    final boolean updated = afterLength > beforeLength;
                                    if (shortcutMenuView.mModel.hasNotifications()) {
                                        int totalNumberOfNotificationEvents =
                                                shortcutMenuView.mModel.getTotalNumberOfNotificationEvents();

                                        TextView countView = (TextView) shortcutMenuView.findViewById(R.id.app_notification_header_count);
                                        if (countView != null) {
                                            // Unlike openMenu, which leaves the text empty, a
                                            // count of one or zero here hides the view.
                                            if (totalNumberOfNotificationEvents > 1) {
                                                countView.setVisibility(View.VISIBLE);
                                                countView.setText(String.format(
                                                        Locale.getDefault(), "%d", totalNumberOfNotificationEvents));
                                                countView.setTextColor(shortcutMenuView.mModel.getNotificationColor());
                                            } else {
                                                countView.setVisibility(View.GONE);
                                            }
                                        }
                                        // Present only if openMenu inflated a notification item
                                        // for this menu.
                                        View notificationContainerChild = shortcutMenuView.findViewById(R.id.app_notification_item);
                                        if (notificationContainerChild != null) {
                                            shortcutMenuView.updateNotificationItemView(notificationContainerChild, shortcutMenuView.mModel.getNotificationData());
                                        }

                                        if (updated) {
                                            ScrollView notificationContainer = (ScrollView) shortcutMenuView
                                                    .findViewById(R.id.app_notification_container_scroll_view);
                                            // Force scrollbar to display if the content grew
                                            if (notificationContainer != null) {
                                                notificationContainer.setVerticalScrollBarEnabled(true);
                                            }
                                        }
                                    }

                                    // Menu is open, so keep updating as long as there are notifications.
                                    Item item = model.mItem;
                                    // The message being handled has left the queue, so hasMessages
                                    // is false and another refresh is queued one second later
                                    // while the package still matches.
                                    manager.updateNotificationMenuIfNeededAsync(new UserPackage(item.getPackageName(), item.getUser()));
                                }
                            } else {
                                // The model no longer has notifications, so the menu closes with
                                // animation.
                                manager.closeMenuIfNeeded(true);
                            }
                        }
                        break;
                    default:
                        // Other message codes go to the default Handler behavior.
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}
