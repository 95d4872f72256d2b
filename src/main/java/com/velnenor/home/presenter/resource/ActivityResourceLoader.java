/*
 * Builds the label, content description, icon and badge for an activity item and returns them as
 * an ActivityResource. getResource gets the label from the private getLabel chain. It then takes
 * the icon from the current icon pack, the activity's own icon or the application icon, grays it
 * for unavailable or suspended packages, falls back to the default icon, and adds the badge.
 * updateResource refreshes only the badge of an existing resource. resourceUnavailable and
 * resourceSuspended gray the stored bitmap in place, and releaseResource and deleteResource share
 * one rule for when a resource may be dropped.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.text.TextUtils;

import com.sonyericsson.home.R;
import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stk.StkManager;
import com.velnenor.home.util.StringUtil;

/**
 * Loads {@link ResourceItem} based on {@link ActivityItem}
 */
public final class ActivityResourceLoader extends IconResourceLoader {

    /**
     * Used to resolve activity info and labels and to check, per user, whether a package is
     * installed, unavailable or suspended; its mMainUser decides when a label gets a user badge.
     */
    private final PackageHandler mPackageHandler;
    /**
     * Supplies badge data for an item, read both when a resource is built and again in
     * updateResource.
     */
    private final BadgeManager mBadgeManager;
    private final UserSettings mUserSettings;

    /**
     * Creates a new {@link ActivityItem} loader.
     * @param context the context to use.
     * @param packageHandler the package handler to use.
     * @param badgeManager the badge manager to use.
     * @param userSettings the user settings to use
     */
    public ActivityResourceLoader(Context context, PackageHandler packageHandler,
        BadgeManager badgeManager, UserSettings userSettings) {
        super(context);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mUserSettings = userSettings;
    }

    /**
     * Gets the resource loader identifier.
     *
     * @return The loader id.
     */
    @Override
    public final int getLoaderId() {
        return R.id.activity_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preloader) {
        ActivityItem activityItem = (ActivityItem) item;
        String label = getLabel(context, activityItem);
        String contentDescription;
        // An empty label means no source in getLabel produced one, so the content description
        // stays empty too instead of being badged.
        if ("".equals(label)) {
            contentDescription = "";
        } else {
            UserHandle user = item.getUser();
            UserHandle mainUser = mPackageHandler.mMainUser;
            // Items of a user other than the main user get the platform's user-badged form of the
            // label as their description; items with no user or the main user use the plain label.
            if (user != null && !user.equals(mainUser)) {
                contentDescription = context.getPackageManager().getUserBadgedLabel(label, user)
                        .toString();
            } else {
                contentDescription = label;
            }
        }

        PackageHandler.AppInfo activityInfo = mPackageHandler.getActivityResolveInfo(activityItem);
        Bitmap iconBitmap = null;
        IconInfo iconInfo = getIconInfo();

        // A null icon pack means none is selected, and this flag decides which of the bitmap
        // builders below runs.
        IconPack iconPack = getIconPack();
        boolean hasIconPack = iconPack != null;
        if (activityInfo != null) {
            Drawable icon = null;
            boolean hasIcon = false;

            // When the pack has its own drawable for this activity, that drawable wins, and
            // hasIcon records this so the activity's own icon is not loaded.
            if (hasIconPack) {
                int iconPackDensity = iconInfo.dpi;
                String resName = iconPack.getIconResourceName(activityItem);
                if (resName != null) {
                    icon = iconPack.loadDrawable(resName, iconPackDensity);
                    hasIcon = icon != null;
                }
            }

            if (!hasIcon) {
                icon = IconUtilities.loadIcon(activityInfo, iconInfo.dpi);
            }
            // Three cases: a pack is set but has no drawable, so the pack generates an icon from
            // the activity's own icon; a pack drawable was found, so it is drawn straight into a
            // square bitmap of iconInfo.size; or there is no pack, so an adaptive-style icon is
            // made, with a back plate when the setting asks for one.
            if (!hasIcon && hasIconPack) {
                iconBitmap = iconPack.generateIcon(icon, iconInfo.size);
            } else if (hasIconPack) {
                iconBitmap = IconUtilities.createIconBitmap(context,
                        iconInfo.size, iconInfo.size, icon, 1, true);
            } else {
                iconBitmap = getAdaptiveStyleIcon(icon, UserSettings.shouldAddBackPlate());
            }
        } else {
            // No resolvable activity, fall back to the application icon
            Drawable icon = IconUtilities.loadApplicationIcon(context,
                    activityItem.mPackageName, iconInfo.dpi, true);
            // If even the application icon cannot be loaded, iconBitmap stays null and the default
            // icon is used below.
            if (icon != null) {
                if (hasIconPack) {
                    iconBitmap = iconPack.generateIcon(icon, iconInfo.size);
                } else {
                    iconBitmap = getAdaptiveStyleIcon(icon, UserSettings.shouldAddBackPlate());
                }
            }
        }

        if (iconBitmap != null) {
            // Grayscale conversion changes pixels in place, so an immutable bitmap is first copied
            // into a mutable one; this also lets resourceUnavailable and resourceSuspended gray
            // the stored bitmap later.
            if (!iconBitmap.isMutable()) {
                iconBitmap = iconBitmap.copy(iconBitmap.getConfig(), true);
            }
            String packageName = item.getPackageName();
            UserHandle user = item.getUser();
            if (packageName != null) {
                // A package that is already unavailable or suspended shows a grayed icon from the
                // first load.
                if (mPackageHandler.isPackageUnavailable(packageName, user)
                        || mPackageHandler.isPackageSuspended(packageName, user)) {
                    IconUtilities.convertBitmapToGrayscale(iconBitmap);
                }
            }
        }
        // isDefaultIcon is true only when no icon could be built, so later grayscale calls skip
        // the default bitmap, which this loader did not copy.
        boolean isDefaultIcon = false;
        if (iconBitmap == null) {
            iconBitmap = getDefaultIcon();
            isDefaultIcon = true;
        }
        BadgeData badge = mBadgeManager.getBadgeData(item);
        Bitmap badgeBitmap = getBadgeBitmap(context, badge);
        return new ActivityResource(label, contentDescription, iconBitmap, badge,
                badgeBitmap, isDefaultIcon);
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Placeholder while loading: empty label and description, the loading icon, no badge, and
        // marked default so it is never grayed.
        return new ActivityResource("", "", getLoadingIcon(), null, null, true);
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem resourceItem) {
        // Only the badge is refreshed, and the label and icon keep their loaded values; other
        // resource types pass through unchanged.
        if (resourceItem instanceof ActivityResource) {
            ActivityResource activityResource = (ActivityResource) resourceItem;
            BadgeData badge = mBadgeManager.getBadgeData(item);
            Bitmap badgeBitmap = getBadgeBitmap(mContext, badge);
            activityResource.mBadge = badge;
            activityResource.mBadgeBitmap = badgeBitmap;
        }
        return resourceItem;
    }

    @Override
    public boolean releaseResource(boolean forced, Item item,
        ResourceItem resourceItem, ResourcePreloader holder) {
        // A forced release always succeeds. Otherwise the resource may be dropped only when the
        // activity is no longer installed and its package is not merely unavailable, so an app in
        // an unavailable package keeps its resource.
        if (forced) {
            return true;
        }
        ActivityItem activityItem = (ActivityItem) item;
        boolean isActivityInstalled = mPackageHandler.isActivityInstalled(activityItem);
        boolean isPkgUnavailable = mPackageHandler.isPackageUnavailable(
                activityItem.mPackageName, activityItem.mUser);
        return !isActivityInstalled && !isPkgUnavailable;
    }

    @Override
    public boolean deleteResource(Item item,
            ResourceItem resourceItem, ResourcePreloader holder) {
        // Deletion uses the same rule as an unforced release.
        return releaseResource(false, item, resourceItem, holder);
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Default resources hold the loading or default icon rather than a copy made by
        // getResource, so only loaded icons are grayed.
        if (!resourceItem.isDefault()) {
            Bitmap bitmap = ((ActivityResource) resourceItem).mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    @Override
    public void resourceSuspended(ResourceItem resourceItem) {
        if (!resourceItem.isDefault()) {
            Bitmap bitmap = ((ActivityResource) resourceItem).mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    /**
     * Loads the label for the given activity item.
     *
     * @param context The context to use.
     * @param activityItem The activity item to load label for.
     * @return the label.
     */
    private String getLabel(Context context, ActivityItem activityItem) {
        // Labels are tried in order: the STK set-up menu title, the resolved activity label, the
        // STK application label, and then a name saved for the package in the external storage
        // map; if all of them fail, the result is empty.
        if ("com.android.stk".equals(activityItem.mPackageName)) {
            HomeApplication app = (HomeApplication) context.getApplicationContext();
            StkManager stkManager = app.getStkManager();
            // Find the SIM slot the STK activity belongs to
            int simIndex;
            // && binds tighter than ||, so SIM 0 is chosen for StkMain when there are fewer than
            // two phones, or for the first legacy activity. For example, StkMain with mPhoneCount
            // 2 gets -1 and falls through to the activity label.
            if ("com.android.stk.StkMain".equals(activityItem.mClassName)
                    && stkManager.mPhoneCount < 2
                    || StkManager.STK_LEGACY_ACTIVITIES[0].equals(activityItem.mClassName)) {
                simIndex = 0;
            } else if (StkManager.STK_LEGACY_ACTIVITIES[1].equals(activityItem.mClassName)) {
                simIndex = 1;
            } else {
                simIndex = -1;
            }
            // -1 skips the menu title lookup, and a null or empty title also falls through.
            String stkLabel = simIndex != -1 ? stkManager.getSetUpMenuTitle(simIndex) : null;
            if (stkLabel != null && stkLabel.length() > 0) {
                return StringUtil.trimWhiteSpaces(stkLabel);
            }
        }
        PackageHandler.AppInfo activityInfo =
                mPackageHandler.getActivityResolveInfo(activityItem);
        if (activityInfo != null) {
            CharSequence componentLabel = activityInfo.getLabel();
            if (componentLabel != null) {
                return StringUtil.trimWhiteSpaces(componentLabel.toString());
            }
        } else if ("com.android.stk".equals(activityItem.mPackageName)) {
            String appLabel = mPackageHandler.getApplicationLabel("com.android.stk");
            if (appLabel != null && appLabel.length() > 0) {
                return StringUtil.trimWhiteSpaces(appLabel);
            }
        }
        String externalStoragePkg = activityItem.mPackageName;
        ExternalStoragePreferenceManager prefMgr =
                ExternalStoragePreferenceManager.getInstance(mContext);
        // Reached when no earlier source gave a label; a package with no entry in the map yields
        // the empty string.
        String label = prefMgr.mExternalStoragePackageMap.get(externalStoragePkg);
        if (label == null) {
            label = "";
        }
        return label;
    }

    /**
     * Returns a bitmap to draw as a badge on top of the application icon
     */
    private Bitmap getBadgeBitmap(
            Context context,
            BadgeData badgeData) {
        // A badge is drawn only when the badge data names a drawable resource. That drawable is
        // loaded from the badge's package at the icon density and drawn at the icon size; if it
        // cannot be loaded, there is no badge bitmap.
        if (badgeData != null && !TextUtils.isEmpty(badgeData.mBadgeDrawableResName)) {
            IconInfo iconInfo = getIconInfo();
            Drawable badgeIcon = IconUtilities.loadDrawableForApplication(context,
                    badgeData.mPackageName, badgeData.mBadgeDrawableResName, iconInfo.dpi);
            if (badgeIcon == null) {
                return null;
            }
            return IconUtilities.createIconBitmap(context, iconInfo.size, iconInfo.size, badgeIcon,
                    0, false);
        }
        return null;
    }

}
