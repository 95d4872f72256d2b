package com.velnenor.home.cui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.util.PackageManagerUtils;

/**
 * Loads bitmap data from a specified CuiGridWidgetBaseItem instance.
 */

final class CuiWidgetPreviewLoader {

    /**
     * Generates a bitmap of the wanted size for the given widget item.
     * @param context the context.
     * @param packageManager the package manager.
     * @param width desired width.
     * @param height desired height.
     * @param widgetItem the widget item to load bitmap from.
     * @param appsCustomizationUser user for the apps customization
     * @return bitmap instance for the widget.
     */
    public static Bitmap loadWidgetPreviewBitmap(final Context context,
            final PackageManager packageManager,
            final int width, final int height, final CuiGridWidgetBaseItem widgetItem,
            UserHandle appsCustomizationUser) {
        // Sources are tried in order: the item's custom preview resource, then the application
        // icon, then the system default icon.
        Bitmap bitmap = null;
        // Cleared when the preview lookup throws. The application icon step is then skipped and
        // the system default icon is used.
        boolean useApplicationIcon = true;
        // Use the custom preview image if the widget item has one
        try {
            int iconResourceId = widgetItem.getIconResourceId();
            if (iconResourceId != 0) {
                Resources resources = getResourcesForApplication(
                        packageManager, widgetItem.getIconPackageName());
                bitmap = IconUtilities.decodeLargeDrawableResource(
                        resources, iconResourceId, width, height);
                // Only a successfully decoded preview belonging to another user gets a badge.
                if (!appsCustomizationUser.equals(widgetItem.mUser) && bitmap != null) {
                    bitmap = addBadgeToWidgetBitmap(context, packageManager, width,
                            height, widgetItem, bitmap);
                }
            }
        } catch (Resources.NotFoundException e) {
            // Fall back on the default application icon
            useApplicationIcon = false;
        }

        // Otherwise use the application icon
        if (bitmap == null && useApplicationIcon) {
            try {
                UserHandle user = widgetItem.mUser;
                Drawable icon = packageManager.getApplicationIcon(
                        packageManager.getApplicationInfo(widgetItem.mPackageName,
                        PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES));
                // If is a work profile drawable, add the badge
                if (!appsCustomizationUser.equals(user)) {
                    icon = packageManager.getUserBadgedIcon(icon, user);
                }
                bitmap = IconUtilities.createIconBitmap(context, width, height, icon);
            } catch (Resources.NotFoundException e) {
                // Fallback on default application icon
            } catch (PackageManager.NameNotFoundException e) {
                // Fallback on default application icon
            }
        }

        // If there is no application icon we should use the default application icon
        if (bitmap == null) {
            // The system default icon is loaded at a density matching the launcher icon size, so
            // it scales like other icons.
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_image_size);
            int dpi = IconUtilities.getAppIconDpi(iconSize);
            Drawable unknownDrawable = ResourcesCompat.getDrawableForDensity(Resources.getSystem(),
                    android.R.drawable.sym_def_app_icon, dpi, null);
            bitmap = IconUtilities.createIconBitmap(context, width, height, unknownDrawable,
                    0, false);
        }

        return bitmap;
    }

    /**
     * Reads the resource directly from the external package.
     * @param packageManager The package manager
     * @param packageName the external package name.
     * @return the Resources instance.
     */
    private static Resources getResourcesForApplication(final PackageManager packageManager,
            final String packageName) {
        // Any lookup failure surfaces as Resources.NotFoundException. This method never returns
        // null.
        Resources res = null;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName,
                    PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
            if (info != null) {
                res = packageManager.getResourcesForApplication(info);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Handled below
        }

        if (res == null) {
            throw new Resources.NotFoundException("Unable to find package named:" + packageName);
        }
        return res;
    }

    /**
     * The badge is 26% and its margin 4% of the cell height. Example: a 100 px cell gives badge
     * 26, margin 4, badgeSpace 30. If the badge cannot be placed, the unbadged input bitmap is
     * returned.
     */
    private static Bitmap addBadgeToWidgetBitmap(final Context context,
            final PackageManager packageManager, final int width, final int height,
            final CuiGridWidgetBaseItem widgetItem, Bitmap bitmap) {
        // Add badge to the bitmap to show it is installed in another profile
        final Resources resources = context.getResources();
        int badgeSize = (int) (resources.getDimensionPixelSize(R.dimen.cui_widget_cell_height)
                * 0.26f);
        int badgeMargin = (int) (resources.getDimensionPixelSize(R.dimen.cui_widget_cell_height)
                * 0.04f);
        // Space needed in each direction to fit the badge and its margin
        int badgeSpace = badgeSize + badgeMargin;
        final Rect paddingRect = new Rect();
        boolean widthTooSmall = bitmap.getWidth() < badgeSpace;
        boolean heightTooSmall = bitmap.getHeight() < badgeSpace;
        Bitmap savedBitmap = bitmap;
        // A dimension smaller than badgeSpace is padded equally on both sides. Example: width 20,
        // badgeSpace 30 gives padding ceil(5) = 5 each side, so 30. Padding beyond the requested
        // width or height leaves savedBitmap null and no badge is drawn.
        if (widthTooSmall || heightTooSmall) {
            Bitmap largerBitmap = null;
            boolean paddingFits = true;
            if (widthTooSmall) {
                int padding = (int) Math.ceil((badgeSpace - bitmap.getWidth()) * 0.5);
                if (2 * padding + bitmap.getWidth() > width) {
                    paddingFits = false;
                } else {
                    paddingRect.left = padding;
                    paddingRect.right = padding;
                }
            }
            if (paddingFits && heightTooSmall) {
                int padding = (int) Math.ceil((badgeSpace - bitmap.getHeight()) * 0.5);
                if (2 * padding + bitmap.getHeight() > height) {
                    paddingFits = false;
                } else {
                    paddingRect.top = padding;
                    paddingRect.bottom = padding;
                }
            }
            if (paddingFits) {
                // A copy is passed so paddingRect, which placement below still reads, stays as
                // computed.
                Rect requestedPaddingRect = new Rect(paddingRect);
                largerBitmap = IconUtilities.createPaddedBitmap(bitmap,
                        requestedPaddingRect);
            }
            savedBitmap = largerBitmap;
        }
        if (savedBitmap != null) {
            int badgeLeft;
            // The offset is measured from the padded edge when there is room, else from the bitmap
            // edge with a margin, else 0.
            if (paddingRect.left + badgeSpace <= savedBitmap.getWidth()) {
                badgeLeft = paddingRect.left + badgeMargin;
            } else if (badgeSpace <= savedBitmap.getWidth()) {
                badgeLeft = badgeMargin;
            } else {
                badgeLeft = 0;
            }
            int badgeTop = badgeMargin;
            if (paddingRect.top + badgeSpace <= savedBitmap.getHeight()) {
                badgeTop += paddingRect.top;
            } else if (badgeSpace > savedBitmap.getHeight()) {
                badgeTop = 0;
            }
            int bitmapWidth = savedBitmap.getWidth();
            int bitmapHeight = savedBitmap.getHeight();
            // The badge is drawn only if it fits entirely within the bitmap.
            if (badgeLeft + badgeSize <= bitmapWidth && badgeTop + badgeSize <= bitmapHeight) {
                Configuration config = resources.getConfiguration();
                // In LTR the horizontal offset is mirrored to the right edge. In RTL it stays
                // measured from the left. Example: width 100, badge 26, offset 4 gives left 70.
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                    badgeLeft = bitmapWidth - badgeSize - badgeLeft;
                }
                // The vertical offset is always mirrored, so the badge sits in a bottom corner.
                badgeTop = bitmapHeight - badgeSize - badgeTop;
                Rect badgeRect =
                        new Rect(badgeLeft, badgeTop, badgeLeft + badgeSize,
                                badgeSize + badgeTop);
                BitmapDrawable previewDrawable = new BitmapDrawable(resources, savedBitmap);
                Drawable bitmapDrawable = packageManager
                        .getUserBadgedDrawableForDensity(previewDrawable, widgetItem.mUser,
                                badgeRect, 0);
                // Only a BitmapDrawable result is adopted. Otherwise the padded bitmap is kept
                // unbadged.
                if (bitmapDrawable instanceof BitmapDrawable) {
                    savedBitmap = ((BitmapDrawable) bitmapDrawable)
                            .getBitmap();
                }
            }
        }
        if (savedBitmap != null) {
            bitmap = savedBitmap;
        }
        return bitmap;
    }

}
