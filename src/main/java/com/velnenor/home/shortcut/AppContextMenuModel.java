/*
 * Gathers the app shortcuts and notification entries that a launcher item's context menu shows.
 * The constructor fills the shortcut list once, then calls updateNotificationDataList, which can
 * be called again later to refresh only the notifications. Notification entries come from the
 * connected notification listener, limited to the dot-badge keys recorded for the item's package
 * and user. The accessors read both lists as they stand, and the ones that read the first
 * notification throw when there is none.
 */
package com.velnenor.home.shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.text.TextPaint;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.badge.dot.DotBadgeManager;
import com.velnenor.home.badge.dot.NotificationKeyData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model to hold shortcuts and notifications.
 */
public final class AppContextMenuModel {

    final List<ShortcutInfo> mShortcutInfoList = new ArrayList<>();
    final List<NotificationData> mNotificationDataList = new ArrayList<>();
    final Item mItem;

    public AppContextMenuModel(Item item, boolean hasNotificationPermission, PackageHandler packageHandler,
                             Context context) {

        mItem = item;
        final List<ShortcutInfo> shortcutInfoList;
        // Shortcuts are looked up only for activity items, or for shortcut items whose intent
        // targets an activity; every other item type gets no shortcuts.
        if (mItem instanceof ActivityItem || (mItem instanceof ShortcutItem && HomeUtils.isActivityIntent(((ShortcutItem) mItem).mIntent))) {
            // This is a link item containing an activity - check if there's any shortcuts
            // specified for the activity
            shortcutInfoList = packageHandler.getShortcuts(mItem.getPackageName(), mItem.getUser());
        } else {
            // With an empty list, hasShortcuts returns false and getMaximumNumberOfShortcuts
            // returns 0.
            shortcutInfoList = Collections.emptyList();
        }

        mShortcutInfoList.clear();
        // A null result from getShortcuts leaves the list empty instead of failing in addAll.
        if (shortcutInfoList != null) {
            mShortcutInfoList.addAll(shortcutInfoList);

            // Sort shortcuts: non-dynamic first, then by descending rank
            if (mShortcutInfoList.size() > 1 && CompatUtils.hasNougatMR1OrHigher()) {
                // Non-dynamic shortcuts come before dynamic ones, and within each group a higher
                // rank comes first; for example, static ranks 1 and 3 plus one dynamic shortcut
                // sort as static 3, static 1, dynamic. Sorting is skipped below Nougat MR1 and for
                // zero or one shortcut.
                mShortcutInfoList.sort((a, b) -> a.isDynamic() == b.isDynamic()
                        ? Integer.compare(b.getRank(), a.getRank()) : a.isDynamic() ? 1 : -1);
            }
        }

        updateNotificationDataList(context, hasNotificationPermission);
    }

    /**
     * @return if there are any shortcuts
     */
    public final boolean hasShortcuts() {
        return !mShortcutInfoList.isEmpty();
    }

    public final int getMaximumNumberOfShortcuts() {
        // When notifications are shown, at most two shortcuts fit; for example, 5 shortcuts give 2
        // with notifications and 5 without.
        return hasNotifications() ? Math.min(mShortcutInfoList.size(), 2) : mShortcutInfoList.size();
    }

    /**
     * @return if there are any notifications
     */
    public final boolean hasNotifications() {
        return !mNotificationDataList.isEmpty();
    }

    /**
     * @return the total number of notification events, which may be more than the number
     * of notification
     */
    public final int getTotalNumberOfNotificationEvents() {
        int count = 0;
        for (NotificationData data : mNotificationDataList) {
            // Each notification counts as at least one event, so event counts of 0 and 4 add up to
            // 5.
            count += Math.max(data.numberOfEvents, 1);
        }
        return count;
    }

    public final NotificationData getNotificationData() {
        checkNotificationIndex(0);
        return mNotificationDataList.get(0);
    }

    public final int getNotificationColor() {
        checkNotificationIndex(0);
        return mNotificationDataList.get(0).color;
    }

    /**
     * Only indexes from 0 to size minus 1 are valid, so index 0 fails whenever the notification
     * list is empty.
     */
    final void checkNotificationIndex(int index) {
        if (index >= mNotificationDataList.size() || index < 0) {
            throw new IllegalArgumentException("invalid notification data index");
        }
    }

    /**
     * Update the list of notification data.
     *
     * @param context context used to access badges and resources
     * @param hasNotificationPermission if we have permission to access notifications
     */
    public final void updateNotificationDataList(final Context context, boolean hasNotificationPermission) {
        // Clearing first keeps repeated calls from piling up entries; without permission the list
        // simply stays empty.
        mNotificationDataList.clear();
        if (hasNotificationPermission) {
            List<NotificationData> dataList = Collections.emptyList();
            // If no listener is connected, dataList stays empty and the menu shows no
            // notifications.
            NotificationListener notificationListener = NotificationListener.getInstanceIfConnected();
            if (notificationListener != null) {
                BadgeManager badgeManager = StorageManager.getBadgeManager(context);
                Item item = this.mItem;
                DotBadgeManager dotBadgeManager = badgeManager.mDotBadgeManager;
                UserPackage userPackage = new UserPackage(item.getPackageName(), item.getUser());
                Set<NotificationKeyData> dots = dotBadgeManager.mNotificationDots.get(userPackage);
                Set<NotificationKeyData> dataSet;
                if (dots != null && !dots.isEmpty()) {
                    // The dot keys are copied into a new set before they are passed to the
                    // listener.
                    dataSet = new HashSet<>(dots);
                } else {
                    dataSet = Collections.emptySet();
                }
                if (!dataSet.isEmpty()) {
                    Resources res = context.getResources();
                    int contentWidth = res.getDimensionPixelSize(R.dimen.app_shortcut_menu_width);
                    int leftMargin = res.getDimensionPixelSize(R.dimen.app_shortcut_padding);
                    int rightMargin = res.getDimensionPixelSize(R.dimen.app_shortcut_menu_end_padding);
                    int icon = res.getDimensionPixelSize(R.dimen.app_notification_icon_size);
                    int iconMargin = res.getDimensionPixelSize(R.dimen.app_notification_padding);

                    // Text width is the menu width minus both side paddings and the icon with its
                    // margin; for example, 300 − 16 − 8 − 24 − 8 gives 244 pixels.
                    int availableTextWidth = contentWidth - leftMargin - rightMargin - icon - iconMargin;

                    TextPaint titlePaint = new TextPaint();
                    titlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.app_shortcut_menu_text_size));
                    titlePaint.setTypeface(AppContextMenuView.getMenuItemFont(res));
                    titlePaint.setAntiAlias(true);

                    TextPaint labelPaint = new TextPaint();
                    labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.app_notification_text_size));
                    labelPaint.setTypeface(AppContextMenuView.getMenuItemFont(res));
                    labelPaint.setAntiAlias(true);

                    dataList = notificationListener.getNotificationDataList(dataSet, availableTextWidth, titlePaint, labelPaint, context);
                }
            }
            mNotificationDataList.addAll(dataList);
        }
    }
}
