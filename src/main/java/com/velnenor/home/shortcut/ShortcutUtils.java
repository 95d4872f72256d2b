package com.velnenor.home.shortcut;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.PageViewPresenter;

import java.util.List;
import java.util.Objects;

/**
 * Helpers for shortcut items: launching them, the app info of their app, their icons and
 * whether one is already on the desktop.
 */
public final class ShortcutUtils {

    private static final String TAG = "ShortcutUtils";

    private ShortcutUtils() {
    }

    /**
     * @return the launcher activity that a launcher shortcut starts, or null for any other
     *         shortcut
     */
    public static ActivityItem createLauncherActivityFromShortcutItem(ShortcutItem shortcutItem) {
        if (!shortcutItem.isLauncherShortcut() || shortcutItem.mIntent.getComponent() == null) {
            return null;
        }
        return new ActivityItem(shortcutItem.mIntent.getComponent(), shortcutItem.mUser);
    }

    /**
     * @return the icon, scaled and centred to the launcher's icon size
     */
    public static Bitmap createShortcutIcon(Context context, Bitmap icon) {
        int size = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getLauncherLargeIconSize();
        if (icon.getWidth() == size && icon.getHeight() == size) {
            return icon;
        }
        float scale = Math.min((float) size / icon.getWidth(), (float) size / icon.getHeight());
        int width = Math.round(icon.getWidth() * scale);
        int height = Math.round(icon.getHeight() * scale);
        int left = (size - width) / 2;
        int top = (size - height) / 2;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(icon, null, new Rect(left, top, left + width, top + height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Shows the message of a creation status, if it has one.
     */
    public static void displayShortcutToast(Context context, ShortcutManager.CreationStatus status) {
        String message = status.getMessage(context);
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return the item that the shortcut would duplicate: a shortcut of the same app, id, intent
     *         and label, or the app that a launcher shortcut starts; null when there is none
     */
    public static Item findShortcutDuplicate(ShortcutItem shortcutItem, List<Item> items) {
        ActivityItem launcherActivity = createLauncherActivityFromShortcutItem(shortcutItem);
        Intent intent = shortcutItem.getIntent();
        String intentUri = intent != null ? intent.toUri(0) : null;
        for (Item item : items) {
            if (item instanceof ShortcutItem) {
                ShortcutItem other = (ShortcutItem) item;
                Intent otherIntent = other.getIntent();
                if (Objects.equals(shortcutItem.mPackageName, other.mPackageName)
                        && Objects.equals(shortcutItem.mId, other.mId)
                        && Objects.equals(shortcutItem.mUser, other.mUser)
                        && Objects.equals(shortcutItem.mLabel, other.mLabel)
                        && Objects.equals(intentUri,
                                otherIntent != null ? otherIntent.toUri(0) : null)) {
                    return item;
                }
            } else if (launcherActivity != null && launcherActivity.equals(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return true when the shortcut names a package that is installed
     */
    public static boolean isPackageValid(PackageHandler packageHandler, ShortcutItem shortcutItem) {
        return shortcutItem.mPackageName != null
                && packageHandler.isPackageInstalled(shortcutItem.mPackageName);
    }

    /**
     * Starts a shortcut: a pinned one through the launcher apps service, a legacy one through
     * its intent. A failure is shown to the user.
     */
    public static void launchShortcut(ShortcutItem shortcutItem, Bundle options, Rect sourceBounds,
            Context context) {
        try {
            if (shortcutItem.mId != null) {
                context.getSystemService(LauncherApps.class).startShortcut(
                        shortcutItem.mPackageName, shortcutItem.mId, sourceBounds, options,
                        shortcutItem.mUser);
            } else {
                Intent intent = shortcutItem.getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setSourceBounds(sourceBounds);
                context.startActivity(intent, options);
            }
        } catch (ActivityNotFoundException | SecurityException | IllegalStateException e) {
            Log.w(TAG, "Failed launching " + shortcutItem.mPackageName, e);
            PageViewPresenter.handleActivityNotFound(context, shortcutItem.mPackageName,
                    shortcutItem.mLabel);
        }
    }

    /**
     * Starts an app shortcut of the long-press menu. A failure is shown to the user.
     */
    public static void launchShortcutInfo(Context context, PackageHandler packageHandler,
            ShortcutInfo shortcutInfo, String packageName, Rect sourceBounds, Bundle options) {
        if (!packageHandler.startShortcut(shortcutInfo, sourceBounds, options)) {
            CharSequence label = shortcutInfo.getShortLabel();
            PageViewPresenter.handleActivityNotFound(context, packageName,
                    label != null ? label.toString() : null);
        }
    }

    /**
     * Opens the system's app info screen of the item's app, for the item's user.
     */
    public static void startAppInfoActivity(Context context, Item item) {
        String packageName = item.getPackageName();
        if (packageName == null) {
            return;
        }
        String className = item.getClassName();
        UserHandle user = item.getUser() != null ? item.getUser() : Process.myUserHandle();
        try {
            context.getSystemService(LauncherApps.class).startAppDetailsActivity(
                    new ComponentName(packageName, className != null ? className : ""), user,
                    null, null);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "No app info for " + packageName, e);
        }
    }

    /**
     * A shortcut from another app must carry only extras that this app can read, or storing and
     * launching it would fail later.
     *
     * @param data the result that holds the shortcut
     * @return true when its extras and the shortcut intent's extras can be read
     */
    public static boolean verifyIntentExtras(Intent data) {
        try {
            Bundle extras = data.getExtras();
            Intent shortcutIntent = extras != null
                    ? (Intent) extras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT) : null;
            if (shortcutIntent != null && shortcutIntent.getExtras() != null) {
                shortcutIntent.getExtras().size();
            }
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable shortcut extras", e);
            return false;
        }
    }
}
