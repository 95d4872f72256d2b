/*
 * Builds the label, icon bitmap and optional badge for launcher shortcut items, and handles their
 * later updates, deletion and graying. getResource takes one of two paths. Items with an id are
 * looked up as pinned shortcuts through the package handler, on Nougat MR1 and higher only. Other
 * items get their bitmap from the item's own image or from named drawable resources, possibly
 * themed by an icon pack. Both paths may overlay a small app icon, and a missing bitmap falls back
 * to the default icon.
 */
package com.velnenor.home.presenter.resource;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link ResourceLoader} for launcher shortcut resources.
 */
public final class ShortcutResourceLoader extends IconResourceLoader {

    /** The {@link PackageHandler} instance */
    private final PackageHandler mPackageHandler;
    /** The {@link BadgeManager} instance */
    private final BadgeManager mBadgeManager;
    /** The {@link UserSettings} instance */
    private final UserSettings mUserSettings;

    /**
     * Creates a new {@link ShortcutResourceLoader} instance.
     * @param context the context.
     * @param packageHandler the {@link PackageHandler} instance.
     * @param badgeManager the {@link BadgeManager} instance.
     * @param userSettings the {@link UserSettings} instance.
     */
    public ShortcutResourceLoader(Context context, PackageHandler packageHandler,
            BadgeManager badgeManager, UserSettings userSettings) {
        // The superclass keeps this context; updateResource later reads it back as mContext.
        super(context);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mUserSettings = userSettings;
    }

    /** {@inheritDoc} */
    @Override
    public int getLoaderId() {
        return R.id.shortcut_resource_loader;
    }

    /** {@inheritDoc} */
    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader value) {
        // Callers must pass a ShortcutItem here; any other Item type fails with
        // ClassCastException.
        ShortcutItem shortcutItem = (ShortcutItem) item;

        // Starts from the item's stored label; a pinned shortcut found below replaces it with its
        // short label.
        String label = getLabel(shortcutItem);
        Bitmap bitmap = null;
        Bitmap badgeBitmap = null;
        BadgeData badgeData = null;
        // The id path never fills badgeData or badgeBitmap. On an older platform, or when no
        // pinned shortcut matches, bitmap stays null and the default icon is used further down.
        if (shortcutItem.mId != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutInfo shortcutInfo = mPackageHandler.getPinnedShortcut(shortcutItem);
                if (shortcutInfo != null) {
                    label = String.valueOf(shortcutInfo.getShortLabel());
                    IconInfo iconInfo = getIconInfo();

                    LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);
                    Drawable iconDrawable;
                    // Shortcuts of other users get the badged drawable variant and skip the app
                    // icon overlay below.
                    boolean mainUser = mPackageHandler.mMainUser.equals(shortcutItem.mUser);
                    if (mainUser) {
                        iconDrawable = launcherApps.getShortcutIconDrawable(shortcutInfo,
                                iconInfo.dpi);
                    } else {
                        iconDrawable = launcherApps.getShortcutBadgedIconDrawable(shortcutInfo,
                                iconInfo.dpi);
                    }
                    if (iconDrawable != null) {
                        boolean addBackPlate = UserSettings.shouldAddBackPlate();
                        bitmap = getAdaptiveStyleIcon(iconDrawable, addBackPlate);
                        if (mainUser) {
                            int iconSizePx = iconInfo.size;

                            String pkgOrClass = null;
                            String className = null;
                            // With a known activity, the overlay reuses that activity's bitmap
                            // from the preloader. With only a package, the application icon is
                            // loaded instead.
                            ComponentName componentName = shortcutInfo.getActivity();
                            if (componentName != null) {
                                pkgOrClass = componentName.getPackageName();
                                className = componentName.getClassName();
                            } else {
                                pkgOrClass = shortcutInfo.getPackage();
                            }
                            Drawable badge = getAppBadgeDrawable(context, value, pkgOrClass,
                                    className, shortcutInfo.getUserHandle(), iconSizePx);
                            bitmap = IconUtilities.addBadgeToIcon(bitmap, badge);
                        }
                    }
                }
            }
        } else {
            // Shortcuts without an id take their icon from the item's image or from named
            // resources.
            bitmap = getBitmap(context, shortcutItem);
            ActivityItem activityItem = ShortcutUtils.createLauncherActivityFromShortcutItem(
                    shortcutItem);
            // A shortcut that maps to a launcher activity gets that activity's notification badge
            // and no app icon overlay. Any other shortcut gets the app icon overlay and no badge.
            if (activityItem != null) {
                badgeData = mBadgeManager.getBadgeData(activityItem);
                badgeBitmap = getBadgeBitmap(context, badgeData);
            } else {
                int iconSizePx = getIconInfo().size;

                String pkgOrClass = null;
                String className = null;

                Intent intent = shortcutItem.getIntent();
                // The item may have no intent, in which case the package name stored on the item
                // is used.
                ComponentName componentName = intent != null ? intent.getComponent() : null;
                if (componentName != null) {
                    pkgOrClass = componentName.getPackageName();
                    className = componentName.getClassName();
                } else {
                    pkgOrClass = shortcutItem.mPackageName;
                }
                Drawable badge = getAppBadgeDrawable(context, value, pkgOrClass, className,
                        shortcutItem.mUser, iconSizePx);
                bitmap = IconUtilities.addBadgeToIcon(bitmap, badge);
            }
        }
        boolean isDefault = false;
        // This catches every path that produced no icon, including failed resource lookups and
        // unmatched pinned shortcuts.
        if (bitmap == null) {
            bitmap = getDefaultIcon();
            isDefault = true;
        }

        return new ShortcutResource(label, bitmap, isDefault, badgeData, badgeBitmap);
    }

    /**
     * Returns null when the package is null. With both a class and a user, the badge is the bitmap
     * already held by the preloader for that activity, and it is null if none is loaded. Otherwise
     * the application icon is loaded at a dpi matched to the badge size.
     */
    private static Drawable getAppBadgeDrawable(Context context, ResourcePreloader value, String
            packageName, String className, UserHandle user, int iconSizePx) {
        Drawable badge = null;
        if (packageName != null) {
            if (className != null && user != null) {
                // The preloader's entry for an ActivityItem is assumed to be an ActivityResource.
                ActivityResource resource = (ActivityResource) value.getResource(new ActivityItem(
                        packageName, className, user));
                Bitmap bitmap = null;
                if (resource != null) {
                    bitmap = resource.mBitmap;
                }
                if (bitmap != null) {
                    badge = new BitmapDrawable(context.getResources(), bitmap);
                }
            } else {
                // The badge size is derived from the full icon size, passed as both width and
                // height.
                int iconBadgeSize = IconUtilities.getAppBadgeSizeForShortcutBitmap(iconSizePx,
                        iconSizePx);
                int dpi = IconUtilities.getAppIconDpi(iconBadgeSize);
                badge = IconUtilities.loadApplicationIcon(context, packageName, dpi, false);
            }
        }
        return badge;
    }

    /** {@inheritDoc} */
    @Override
    public ResourceItem updateResource(Item item, ResourceItem resource) {
        // Only the notification badge is refreshed; the label and icon bitmap stay as loaded. The
        // same resource object is changed in place and returned.
        ShortcutItem shortcutItem = (ShortcutItem) item;
        ActivityItem activityItem = ShortcutUtils.createLauncherActivityFromShortcutItem(
                shortcutItem);
        // Any other resource type, or a shortcut with no matching activity, is returned untouched.
        if (resource instanceof ShortcutResource && activityItem != null) {
            BadgeData badgeData = mBadgeManager.getBadgeData(activityItem);
            Bitmap badgeBitmap = getBadgeBitmap(mContext, badgeData);
            ShortcutResource shortcutResource = (ShortcutResource) resource;
            shortcutResource.mBadge = badgeData;
            shortcutResource.mCustomBitmap = badgeBitmap;
        }
        return resource;
    }

    /** {@inheritDoc} */
    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // A placeholder shown while loading: the real label, the loading icon and isDefault set to
        // true.
        ShortcutItem shortcut = (ShortcutItem) item;
        String label = getLabel(shortcut);
        return new ShortcutResource(label, getLoadingIcon(), true, null, null);
    }

    /** {@inheritDoc} */
    @SuppressLint("NewApi")
    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader value) {
        // Below Nougat MR1, or for shortcuts without an id, nothing is unpinned, yet true is still
        // returned.
        if (CompatUtils.hasNougatMR1OrHigher()) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            if (shortcutItem.mId != null) {
                ShortcutKey key = new ShortcutKey(shortcutItem);
                // Nothing happens when the package handler has no pinned shortcuts for this
                // package and user.
                Map<ShortcutKey, ShortcutInfo> pinnedShortcuts =
                        mPackageHandler.getPinnedShortcuts(key.packageName, key.user);
                if (pinnedShortcuts != null) {
                    // Re-pin every other shortcut of the package, which unpins this one
                    ArrayList<String> remainingIds = new ArrayList<>();
                    for (ShortcutKey pinnedKey : pinnedShortcuts.keySet()) {
                        if (!pinnedKey.equals(key)) {
                            remainingIds.add(pinnedKey.id);
                        }
                    }
                    mPackageHandler.mLauncherApps.pinShortcuts(key.packageName, remainingIds,
                            key.user);
                    // Dropping the key from the handler's shared map keeps it consistent with the
                    // platform pin state just set.
                    mPackageHandler.mAllPinnedShortcuts.remove(key);
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean releaseResource(boolean referenced, Item item, ResourceItem resource,
            ResourcePreloader value) {
        // The result simply mirrors the referenced flag passed in.
        return referenced;
    }

    /** {@inheritDoc} */
    @Override
    public void resourceUnavailable(ResourceItem item) {
        // Default resources are skipped, so the default and loading icons are never grayed. The
        // bitmap is changed in place, which relies on the mutable copy made by getBitmap.
        if (!item.isDefault()) {
            ShortcutResource shortcut = (ShortcutResource) item;
            Bitmap bitmap = shortcut.mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void resourceSuspended(ResourceItem item) {
        // Same in-place graying as resourceUnavailable, also skipping default resources.
        if (!item.isDefault()) {
            ShortcutResource shortcut = (ShortcutResource) item;
            Bitmap bitmap = shortcut.mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    /**
     * The item's own image takes priority. Without one, the icon comes from the resource named by
     * the item or, for launcher shortcuts, from an icon pack. Returns null when no source can be
     * resolved.
     */
    private Bitmap getBitmap(Context context, ShortcutItem shortcutItem) {
        Bitmap bitmap = shortcutItem.mImage;
        IconInfo iconInfo = getIconInfo();
        IconPack iconPack = getIconPack();
        boolean hasIconPack = iconPack != null;
        if (bitmap == null) {
            String packageName = shortcutItem.mPackageResourceName;
            String resourceName = shortcutItem.mIconResourceName;
            Resources resources = null;
            boolean iconPackIcon = false;
            int drawableId = 0;
            // Only launcher shortcuts are themed from the pack's own drawables. If the pack has no
            // matching drawable, resources are reset so the item's own package is used.
            if (hasIconPack && shortcutItem.isLauncherShortcut()) {
                String resIdName = iconPack.getIconResourceName(shortcutItem);
                if (resIdName != null) {
                    resources = iconPack.mResources;
                    // With null type and package arguments, the name must be fully qualified as
                    // package:type/entry, and 0 means it was not found.
                    drawableId = resources.getIdentifier(resIdName, null, null);
                    iconPackIcon = drawableId != 0;
                    if (iconPackIcon) {
                        packageName = iconPack.mPackageName;
                        resourceName = resIdName;
                    } else {
                        resources = null;
                    }
                }
            }
            // Both names are required; without them, bitmap stays null and the caller falls back
            // to the default icon.
            if (packageName != null && resourceName != null) {
                if (resources == null) {
                    try {
                         resources = context.getPackageManager().
                                 getResourcesForApplication(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        resources = null;
                    }
                }
                if (resources != null) {
                    // drawableId is already non-zero only when an icon pack drawable was found.
                    if (drawableId == 0) {
                        drawableId = resources.getIdentifier(resourceName, null, null);
                    }
                    Drawable drawable = null;
                    if (drawableId != 0) {
                        drawable = ResourcesCompat.getDrawableForDensity(resources, drawableId,
                                iconInfo.dpi, null);
                    } else {
                        drawable = IconUtilities.loadApplicationIcon(context, packageName,
                                iconInfo.dpi, true);
                    }
                    // A non-pack drawable is passed through the pack's icon generator so it
                    // matches the pack's style. A pack drawable, or the case with no pack, is
                    // given the adaptive style instead.
                    if (!iconPackIcon && hasIconPack) {
                        bitmap = iconPack.generateIcon(drawable, iconInfo.size);
                    } else if (drawable != null) {
                        boolean addBackPlate = UserSettings.shouldAddBackPlate();
                        bitmap = getAdaptiveStyleIcon(drawable, addBackPlate);
                    }
                }
            }
        } else {
            if (hasIconPack) {
                bitmap = iconPack.generateIcon(bitmap, iconInfo.size, 1);
            } else {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                boolean addBackPlate = UserSettings.shouldAddBackPlate();
                bitmap = getAdaptiveStyleIcon(drawable, addBackPlate);
            }
        }

        // Later graying edits the bitmap in place, so an immutable bitmap is replaced with a
        // mutable copy.
        if (bitmap != null && !bitmap.isMutable()) {
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
        return bitmap;
    }

    /**
     * Falls back to the last segment of the package name, including the dot. For example,
     * "com.example.app" gives lastIndexOf 11 and the label ".app". A null package name, or one
     * with no dot, gives "".
     */
    private static String getLabel(ShortcutItem item) {
        String label = item.mLabel;
        if (label == null) {
            int index = item.mPackageName != null
                    ? item.mPackageName.lastIndexOf('.') : -1;
            label = index != -1 ? item.mPackageName.substring(index) : "";
        }
        return label;
    }

    /**
     * Returns null when there is no badge data or its drawable name is empty. Otherwise it loads
     * the named drawable from the badge's package and draws it into a square bitmap the size of an
     * icon.
     */
    private Bitmap getBadgeBitmap(Context context, BadgeData badgeData) {
        Bitmap badge = null;
        if (badgeData != null && !TextUtils.isEmpty(badgeData.mBadgeDrawableResName)) {
            IconInfo info = getIconInfo();
            Drawable drawable = IconUtilities.loadDrawableForApplication(context,
                    badgeData.mPackageName, badgeData.mBadgeDrawableResName, info.dpi);
            badge = IconUtilities.createIconBitmap(context, info.size, info.size, drawable, 0,
                    false);
        }
        return badge;
    }
}
