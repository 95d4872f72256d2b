/*
 * Builds the CUI grid of shortcut-creating activities and fills in their icons in the background.
 * load() posts a Worker task: onExecute collects text-only items, from the package handler for
 * each user profile on Oreo or higher, or from activities that answer ACTION_CREATE_SHORTCUT on
 * older releases. onFinish then appends the items to mGridItems, queues each one with the
 * AsyncBitmapLoader and marks the model loaded. As bitmaps arrive, the inherited onBitmapLoaded
 * swaps in a resource that carries them and reports the changed index to listeners.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.CompatUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data model for creating a custom user interface (CUI) shortcut grid.
 */
public final class CuiGridShortcutModel extends CuiGridModel {

    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;
    /**
     * Sorts items by label with a default-locale Collator, so the order follows the locale's rules
     * rather than raw character codes; a non-null item sorts before a null one, and two nulls
     * compare equal.
     */
    final Comparator<CuiGridItem> mShortcutGridItemComparator = new Comparator<CuiGridItem>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(CuiGridItem gridItem1, CuiGridItem gridItem2) {

            if (gridItem1 != null && gridItem2 != null) {
                CuiGridResource resource1 = gridItem1.mResource;
                CuiGridResource resource2 = gridItem2.mResource;
                return collator.compare(resource1.getLabel(), resource2.getLabel());
            } else if (gridItem1 != null) {
                return -1;
            } else if (gridItem2 != null) {
                return 1;
            }
            return 0;
        }
    };
    final UserManager mUserManager;

    /**
     * The loader reads icon size and dpi together under this lock, so it always gets a matching
     * pair.
     */
    final Object mIconSizeLock;
    final int mIconDpi;
    final int mIconSize;

    /**
     * Constructor.
     *
     * @param context the user interface context.
     * @param p a package handler.
     */
    public CuiGridShortcutModel(final Context context, final PackageHandler p) {
        super(context, CuiGridHandler.getGrid(3, context), p);

        Resources res = context.getResources();
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mIconSizeLock = new Object();
        mIconSize = res.getDimensionPixelSize(R.dimen.cui_shortcuts_icon_image_size);
        // The dpi is derived from the target pixel size, so the drawables that are loaded suit the
        // size they are scaled to.
        mIconDpi = IconUtilities.getAppIconDpi(mIconSize);

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem gridItem) {
                // Pre-Oreo items carry a ResolveInfo and Oreo items pass null there, so the checks
                // below pick the ResolveInfo first and fall back to the configuration AppInfo.
                ResolveInfo resolveInfo = gridItem.mResolveInfo;
                CuiShortcutItem item = (CuiShortcutItem) gridItem.mItem;
                PackageHandler.AppInfo appInfo = item.mConfigurationAppInfo;

                Drawable icon = null;
                int iconSize;
                int dpi;

                synchronized (mIconSizeLock) {
                    iconSize = mIconSize;
                    dpi = mIconDpi;
                }

                if (resolveInfo != null) {
                    icon = IconUtilities.loadIcon(mContext, resolveInfo, dpi);
                } else if (appInfo != null) {
                    icon = IconUtilities.loadIcon(appInfo, dpi);
                }

                // With no icon this returns null; onBitmapLoaded then logs a failure and the item
                // keeps its text-only resource.
                if (icon != null) {
                    Bitmap iconBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize,
                            icon, 0, true);
                    // The owning package's application icon is overlaid as a badge, but only when
                    // it loads.
                    Drawable badge = IconUtilities.loadApplicationIcon(context,
                            item.mPackageName, dpi, false);

                    if (badge != null) {
                        iconBitmap = IconUtilities.addBadgeToIcon(iconBitmap, badge);
                    }
                    // The label bitmap is built here as well, so the icon and the label reach the
                    // model in one update.
                    Bitmap labelBitmap = createBitmapFromLabel(gridItem.mResource.getLabel(),
                            Typeface.BOLD);

                    return new BitmapLoaderItem(iconBitmap, labelBitmap);
                }
                return null;
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already cleared mGridItems, so any late loader result gets index -1
        // in onBitmapLoaded and is logged instead of applied.
        mAsyncBitmapLoader.close();
    }

    /**
     * Loads the shortcut items that can be added to the grid. The background
     * loading is handled by the {@link Worker} class.
     */
    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            private List<CuiGridItem> gridItems;

            @Override
            public void onExecute() {

                gridItems = new ArrayList<>();

                if (CompatUtils.hasOreoOrHigher()) {
                    final UserHandle mainUser = mPackageHandler.mMainUser;
                    final List<UserHandle> userProfiles = mUserManager.getUserProfiles();
                    for (final UserHandle user : userProfiles) {
                        // Add shortcuts for the main user, or for other profiles
                        // when the target SDK is 26 or higher.
                        final List<PackageHandler.AppInfo> shortcuts =
                                mPackageHandler.getShortcutConfigActivityList(user);
                        for (final PackageHandler.AppInfo info : shortcuts) {
                            // For example, a work profile app with target SDK 25 is skipped, while
                            // the same app under the main user is listed.
                            if (mainUser.equals(user) || info.getTargetSdk() >= 26) {
                                final String label = info.getLabel().toString();
                                final CuiGridLabelAndIconResource resource =
                                        new CuiGridLabelAndIconResource(null, label, null, null);
                                final CuiShortcutItem item = new CuiShortcutItem(info.getComponentName(), user, info);
                                // Type 10 with a 1x1 span; the label and icon bitmaps stay null
                                // until the loader supplies them.
                                final CuiGridItem gridItem = new CuiGridItem(10,
                                        resource, item, null,
                                        1, 1);
                                gridItems.add(gridItem);
                            }
                        }
                    }
                    // Items from several profiles are merged into one list, so they are sorted by
                    // label once after collection.
                    Collections.sort(gridItems, mShortcutGridItemComparator);
                } else {
                    Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

                    PackageManager pm = mContext.getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);

                    // On this path the activities are sorted by display name first, so the items
                    // are built already in order.
                    Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));

                    for (ResolveInfo resolveInfo : activities) {
                        final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                        final CharSequence title = resolveInfo.loadLabel(pm);
                        // If there is no label, the activity class name is shown instead.
                        final String label = title != null ? title.toString() : resolveInfo.activityInfo.name;
                        final CuiGridLabelAndIconResource resource = new CuiGridLabelAndIconResource(
                                null, label, null, null);
                        final CuiGridItem gridItem = new CuiGridItem(10,
                                resource, new CuiShortcutItem(resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name, intent.setPackage(resolveInfo.activityInfo.packageName)),
                                resolveInfo, 1,
                                1);
                        gridItems.add(gridItem);
                    }
                }
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                // This queues every item in the model; reload clears mGridItems before calling
                // load, so after a reload these are just the new items.
                for (final CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridShortcutModel.this);
                }
                // Listeners hear onModelLoaded before any bitmaps exist, then get one
                // onModelItemChanged call for each item whose bitmaps load.
                setLoaded();
            }
        });
    }

    /**
     * Returns the supplied flag as an indicator if the grid item index follows the row of the
     * grid item or not.
     *
     * @return true or false.
     */
    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean allowOutOfBound) {
        // Unlike the main menu model, which always returns false, this one returns the caller's
        // flag unchanged.
        return allowOutOfBound;
    }

    /**
     * Returns the grid type that corresponds to the shortcut grid.
     *
     * @return the shortcut grid type.
     */
    @Override
    public int getType() {
        // This matches the grid id 3 that the constructor passes to CuiGridHandler.getGrid.
        return 3;
    }
}
