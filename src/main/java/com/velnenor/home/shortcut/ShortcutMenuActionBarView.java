/*
 * A bar of shortcut menu action buttons that forwards each button click to an
 * OnShortcutActionClickListener. enableWidgetOptionIfApplicable decides whether the Add Widgets
 * button appears. When it does, it saves the item's package and user in mCurrentUserPackage, which
 * a later click passes to addWidgets. onClick maps each button id, in both collapsed and expanded
 * mode, to one listener method and does nothing until a listener is set. The view consumes every
 * touch event that reaches it.
 */
package com.velnenor.home.shortcut;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sonyericsson.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.PackageManagerUtils;

import java.util.Collections;
import java.util.Iterator;

/**
 * A linear layout view holding the shortcut menu action buttons, in collapsed and expanded mode.
 */
public class ShortcutMenuActionBarView extends LinearLayout implements View.OnClickListener {

    /** Listener for handling shortcut menu action button click events. */
    private OnShortcutActionClickListener mOnShortcutActionClickListener;
    /**
     * Set only when the widget option is enabled. A later call that finds no widgets does not
     * clear it, so it holds the last package that had one.
     */
    private UserPackage mCurrentUserPackage;

    public ShortcutMenuActionBarView(Context context) {
        super(context);
    }

    public ShortcutMenuActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutMenuActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the Add Widgets menu option if the item's application has widgets.
     *
     * @return true if the option was shown.
     */
    final boolean enableWidgetOptionIfApplicable(Item item, PackageHandler packageHandler, View addWidgetsButton, boolean isAppExcluded) {
        boolean isAvailable = false;
        // The option is skipped for excluded apps. It is also skipped in landscape when the menu
        // is configured as locked to portrait.
        if (!isAppExcluded && (!getResources().getBoolean(R.bool.cui_menu_locked_to_portrait)
                || !LayoutUtils.isLandscapeOrientation(getContext()))) {
            // Only ActivityItem carries the package and user needed for the lookup, so any other
            // item leaves the option unavailable.
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                String packageName = activityItem.mPackageName;
                UserHandle user = activityItem.mUser;

                Iterator<UserComponentName> widgetIterator = packageHandler.mAllWidgets.iterator();
                while (widgetIterator.hasNext()) {
                    UserComponentName widget = widgetIterator.next();
                    // This parses as (same package and same user) or (associated app equals the
                    // package). So a widget from package b whose associated app is a matches an
                    // item from package a, whatever the widget's user.
                    if (widget.hasPackageName(packageName)
                            && widget.hasUser(user)
                            || packageName.equals(packageHandler.getAssociatedApp(widget))) {
                        isAvailable = true;
                        break;
                    }
                }

                // Advanced widgets are searched only when no regular widget matched. The search
                // walks an unmodifiable view of mAllAdvWidgets and casts each element to
                // ComponentName.
                if (!isAvailable) {
                    Iterator<?> advWidgetIterator = Collections.unmodifiableSet(packageHandler.mAllAdvWidgets).iterator();
                    while (advWidgetIterator.hasNext()) {
                        ComponentName advWidget = (ComponentName) advWidgetIterator.next();
                        if (packageHandler.isAdvWidgetAssociatedToPackage(packageName, advWidget)) {
                            isAvailable = true;
                            break;
                        }
                    }
                }

                // The button is only ever shown here; when nothing matches, it keeps whatever
                // visibility it already had.
                if (isAvailable) {
                    mCurrentUserPackage = new UserPackage(packageName, user);
                    addWidgetsButton.setVisibility(View.VISIBLE);
                    addWidgetsButton.setOnClickListener(ShortcutMenuActionBarView.this);
                }
            }
        }
        return isAvailable;
    }

    /**
     * Delegates the permission check for the package to PackageManagerUtils, using this view's
     * context.
     */
    final boolean isKddiStub(String packageName) {
        return PackageManagerUtils.hasKddiAppStubPermission(packageName, getContext());
    }

    @Override
    public void onClick(View v) {
        // Until a listener is set, every button click is ignored.
        if (mOnShortcutActionClickListener == null) {
            return;
        }

        switch (v.getId()) {
            // Add-shortcut buttons return early and never reach the listener.
            case R.id.app_shortcut_action_add_shortcut_collapsed_mode:
            case R.id.app_shortcut_action_add_shortcut_expanded_mode:
                // Adding shortcuts is not handled here.
                return;
            case R.id.app_shortcut_action_remove_shortcut_collapsed_mode:
            case R.id.app_shortcut_action_remove_shortcut_expanded_mode:
                mOnShortcutActionClickListener.removeAppShortcut();
                break;
            case R.id.app_shortcut_action_rename_folder_expanded_mode:
                mOnShortcutActionClickListener.renameFolder();
                break;
            case R.id.app_shortcut_action_widget_resize_expanded_mode:
                mOnShortcutActionClickListener.resizeWidget();
                break;
            case R.id.app_shortcut_action_add_widgets_collapsed_mode:
            case R.id.app_shortcut_action_add_widgets_expanded_mode:
                // The guard drops the click when the widget option was never enabled for any item.
                if (mCurrentUserPackage != null) {
                    mOnShortcutActionClickListener.addWidgets(mCurrentUserPackage);
                }
                break;
            case R.id.app_shortcut_action_disable_app_collapsed_mode:
            case R.id.app_shortcut_action_disable_app_expanded_mode:
                mOnShortcutActionClickListener.uninstallApp();
                break;
            case R.id.app_shortcut_action_app_info_collapsed_mode:
            case R.id.app_shortcut_action_app_info_expanded_mode:
                mOnShortcutActionClickListener.showAppInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the listener for handling interaction with the action buttons.
     */
    public void setOnShortcutActionClickListener(OnShortcutActionClickListener listener) {
        mOnShortcutActionClickListener = listener;
    }

    /**
     * Returning true consumes every touch, so touches on the bar's empty space do not pass through
     * to the views behind it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /** Listener for handling shortcut actions. */
    public interface OnShortcutActionClickListener {

        /**
         * Adds a widget.
         * NOTE: Not all shortcuts allow adding widgets.
         * @param userPackage represent the application package.
         */
        void addWidgets(UserPackage userPackage);

        /**
         * Removes the shortcut.
         */
        void removeAppShortcut();

        /**
         * Renames a folder.
         */
        void renameFolder();

        /**
         * Resizes a widget.
         */
        void resizeWidget();

        /**
         * Starts the applications application info activity.
         */
        void showAppInfo();

        /**
         * Uninstalls the application.
         */
        void uninstallApp();
    }
}
