package com.velnenor.home.bitmap;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.LayoutUtils;

import java.io.IOException;
import java.io.InputStream;

public final class IconUtilities {

    private static final Rect sOldBounds = new Rect();
    private static final Canvas sCanvas = new Canvas();
    /**
     * Must stay in ascending order, because getIconDpi walks it from the end and stops at the
     * first bucket that is too small.
     */
    private static final int ICON_DENSITY_BUCKETS[] = new int[]{
            DisplayMetrics.DENSITY_LOW,
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_XXHIGH,
            DisplayMetrics.DENSITY_XXXHIGH};

    /**
     * Returns a new bitmap with some padding on each side. The original bitmap is not
     * modified.
     *
     * @param bitmap The bitmap that should be padded.
     * @param padding The number of pixels padding in each direction.
     * @return A new bitmap with padding.
     */
    public static Bitmap createPaddedBitmap(Bitmap bitmap, int padding) {
        if (bitmap != null && padding > 0) {
            int width = bitmap.getWidth() + padding * 2;
            int height = bitmap.getHeight() + padding * 2;
            // The result is 2 * padding wider and taller than the input. When padding is not
            // positive or bitmap is null, the input itself is returned.
            Bitmap paddedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(paddedBitmap);
            canvas.drawBitmap(bitmap, padding, padding, null);
            return paddedBitmap;
        } else {
            return bitmap;
        }
    }

    /***
     * Returns a new bitmap with padding for each side. The original bitmap is not
     * modified.
     *
     * @param bitmap The bitmap that should be padded.
     * @param padding Padding information. A rect with left, right, top and bottom padding.
     * @return A new bitmap with padding.
     */
    public static Bitmap createPaddedBitmap(Bitmap bitmap, Rect padding) {
        // padding is read only when bitmap is non-null; the result grows by the sum of the
        // opposite sides.
        if (bitmap != null && (padding.top > 0 || padding.left > 0 || padding.bottom > 0
                || padding.right > 0)) {
            int width = bitmap.getWidth() + padding.left + padding.right;
            int height = bitmap.getHeight() + padding.top + padding.bottom;
            Bitmap paddedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(paddedBitmap);
            canvas.drawBitmap(bitmap, padding.left, padding.top, null);
            return paddedBitmap;
        }
        return bitmap;
    }

    /**
     * Constructs a new {@code Bitmap} based on the specified Drawable
     * If drawable is instance of BitmapDrawable, it is scaled whenever
     * necessary so that both its width and height are not larger than the given
     * width and height bounds. Otherwise, the drawable is drawn into a bitmap
     * of the given size.
     *
     * @param context The application context.
     * @param width desired thumbnail width
     * @param height desired thumbnail height
     * @param icon The Drawable from which the bitmap is to be created
     * @param padding The number of pixels padding in each direction.
     * @param crop Scales bitmaps that are smaller than the given size up so that they fill it.
     * @return the new bitmap
     */
    public static Bitmap createIconBitmap(Context context, int width, int height, Drawable icon, int padding, boolean crop) {
        // Only the BitmapDrawable path honors crop. Other drawables are always drawn to exactly
        // width by height.
        if (icon instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            return createIconBitmap(bitmap, context, width, height, padding, crop);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable) {
            // Adaptive icons are drawn slightly scaled down.
            return createBitmapFromDrawable(icon, width, height, padding, 0.914f);
        } else {
            return createBitmapFromDrawable(icon, width, height, padding);
        }
    }

    /**
     * Constructs a new {@code Bitmap} based on the specified Drawable
     * If drawable is instance of BitmapDrawable, it is scaled whenever
     * necessary so that both its width and height are not larger than the given
     * width and height bounds. Otherwise, the drawable is drawn into a bitmap
     * of the given size.
     *
     * @param context The application context.
     * @param width desired thumbnail width
     * @param height desired thumbnail height
     * @param icon The Drawable from which the bitmap is to be created
     * @return the new bitmap
     */
    public static Bitmap createIconBitmap(Context context, int width, int height, Drawable icon) {
        return createIconBitmap(context, width, height, icon, 0, false);
    }

    /**
     * Constructs a new {@code Bitmap} based on the specified Bitmap.
     * The bitmap is scaled whenever necessary so that both its width and height
     * are not larger than the given width and height bounds.
     *
     * @param bitmap The Bitmap from which the new bitmap is to be created
     * @param context The application context.
     * @param width desired thumbnail width
     * @param height desired thumbnail height
     * @param padding The number of pixels padding in each direction.
     * @param crop Scales bitmaps that are smaller than the given size up so that they fill it.
     * @return the new bitmap
     */
    public static Bitmap createIconBitmap(Bitmap bitmap, Context context, int width, int height, int padding, boolean crop) {
        // calculate target density
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int density = dm.densityDpi;

        if (bitmap == null) {
            return null;
        }

        // This changes the density of the caller's bitmap. A bitmap with no density is treated as
        // already being at display density, so getScaledWidth returns its raw pixel size.
        if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
            bitmap.setDensity(density);
        }

        int bitmapWidth = bitmap.getScaledWidth(density);
        int bitmapHeight = bitmap.getScaledHeight(density);

        // Scales when either side overshoots, or, with crop, when both sides are smaller than the
        // target. A bitmap that matches one side and is smaller on the other is left at its size.
        if (bitmapWidth > width
                || bitmapHeight > height
                || (crop && (bitmapWidth < width && bitmapHeight < height))) {
            float ratio = (float)bitmapWidth / (float)bitmapHeight;

            // keep the aspect ratio
            if (bitmapWidth - width > bitmapHeight - height) {
                bitmapWidth = width;
                bitmapHeight = Math.round(bitmapWidth / ratio);
            } else {
                bitmapHeight = height;
                bitmapWidth = Math.round(bitmapHeight * ratio);
            }
            bitmap.setDensity(density);
            return createScaledPaddedBitmap(bitmap, bitmapWidth, bitmapHeight, padding);
        } else {
            // draw icon at it's original size considering density of phone.
            if (bitmap.getDensity() != density) {
                bitmap.setDensity(density);
                return createScaledPaddedBitmap(bitmap, bitmapWidth, bitmapHeight, padding);
            } else {
                return createPaddedBitmap(bitmap, padding);
            }
        }
    }

    /**
     * Creates the sd card badge icon.
     *
     * @param context Application context.
     * @param density The density for which to load the badge.
     * @return A bitmap of the badge.
     */
    public static Bitmap createBadgeIcon(Context context, int density) {
        Resources resources = context.getResources();
        // The badge is 24 dp square; density only selects which resource bucket is loaded.
        int newSize = LayoutUtils.dpToPx(resources, 24.0f);
        Drawable badge = ResourcesCompat.getDrawableForDensity(
                resources, R.drawable.home_sd_card, density, null);
        return IconUtilities.createIconBitmap(context, newSize, newSize, badge);
    }

    /**
     * Adds a badge to any icon.
     *
     * @param icon The icon to add the badge to.
     * @param badge The badge that should be added to the icon.
     * @return A bitmap of the icon with the badge on.
     */
    public static Bitmap addBadgeToIcon(Bitmap icon, Drawable badge) {
        if (icon != null && badge != null) {
            Canvas cavas = new Canvas();

            Bitmap bitmap;
            int width = icon.getWidth();
            int height = icon.getHeight();
            int size = Math.max(width, height);
            if (width != height) {
                bitmap = Bitmap.createBitmap(size, size,
                        Bitmap.Config.ARGB_8888);
                cavas.setBitmap(bitmap);
                float dx = (size - width) / 2f;
                float dy = (size - height) / 2f;
                cavas.drawBitmap(icon, dx, dy, null);
            } else {
                // A square mutable icon is drawn on in place, so the caller's bitmap carries the
                // badge afterwards. An immutable one is copied, because a Canvas cannot draw into
                // it.
                if (!icon.isMutable()) {
                    bitmap = icon.copy(icon.getConfig(), true);
                } else {
                    bitmap = icon;
                }
                cavas.setBitmap(bitmap);
            }

            // The badge goes in a square of 45% of the icon side, placed in the lower right from
            // 55%. For a 96 px icon, that square is 43 px starting at 52, and the badge is
            // centered in it.
            int unscaledSize = (int) (0.45f * size);
            int badgeWidth = badge.getIntrinsicWidth();
            int badgeHeight = badge.getIntrinsicHeight();
            if (badgeWidth > 0 && badgeHeight > 0) {
                // scale badge to fit the icon.
                float scale = Utils.calculateScalingToFit(badgeWidth, badgeHeight,
                        unscaledSize,
                        unscaledSize,
                        false);
                // The compound assignment truncates back to int, so the scaled badge can be 1 px
                // short and is centered in the remaining space.
                badgeWidth *= scale;
                badgeHeight *= scale;
            } else {
                // A drawable with no intrinsic size, such as a color, fills the whole badge
                // square.
                badgeWidth = unscaledSize;
                badgeHeight = unscaledSize;
            }

            int start = (int) (size * 0.55f);
            int newStartX = start + (unscaledSize - badgeWidth) / 2;
            int newStartY = start + (unscaledSize - badgeHeight) / 2;

            badge.setBounds(newStartX, newStartY, newStartX + badgeWidth, newStartY + badgeHeight);
            badge.draw(cavas);

            return bitmap;
        }
        return icon;
    }

    /**
     * Returns the size of the badge icon on the app bitmap for the shortcut icon.
     * Uses the smallest dimension of the icons and scales.
     *
     * @param iconWidth  The width of the icon
     * @param iconHeight The height of the icon.
     * @return int The size of the badge.
     */
    public static int getAppBadgeSizeForShortcutBitmap(int iconWidth, int iconHeight) {
        // Uses the same 45% factor as addBadgeToIcon but of the shorter side; a 96x80 icon gives
        // 36.
        return (int) (Math.min(iconWidth, iconHeight) * 0.45f);
    }

    /**
     * Returns a scaled bitmap that will fit within the specified bounds.
     *
     * @param bitmap The bitmap that should be scaled.
     * @param newW The new width of the bitmap.
     * @param newH The new height of the bitmap.
     * @return The bitmap, scaled if it was needed, or the original bitmap if scaled was not needed.
     */
    public static Bitmap createSmallerBitmap(Bitmap bitmap, int newW, int newH) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Only shrinks, pinning the side that overshoots proportionally more. 200x100 into 96x96
        // gives 96x48. A bitmap that fits is returned as the same instance.
        if (w > newW || h > newH) {
            if ((float)h / (float)newH > (float) w / (float)newW) {
                newW = Math.round((float)w * newH / h);
            } else {
                newH = Math.round((float)h * newW / w);
            }
            return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
        } else {
            return bitmap;
        }
    }

    /**
     * The whole source is stretched into width by height and offset by padding, so the result is
     * width + 2 * padding by height + 2 * padding. Filtering smooths the resampling.
     */
    private static Bitmap createScaledPaddedBitmap(Bitmap source, int width, int height, int padding) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int newPadding = padding * 2;
        int newWidth = width + newPadding;
        int newHeight = height + newPadding;
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        Rect src = new Rect();
        Rect dst = new Rect();

        src.set(0, 0, source.getWidth(), source.getHeight());
        dst.set(padding, padding, width + padding, height + padding);
        canvas.drawBitmap(source, src, dst, paint);

        return newBitmap;
    }

    private static Bitmap createBitmapFromDrawable(Drawable drawable, int width, int height, int padding, float scale) {
        int newWidth = width + 2 * padding;
        int newHeight = height + 2 * padding;
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (scale != 1.0f) {
            // The scale is centered on the whole bitmap, padding included; 0.914 at 96 px draws
            // the content about 87.7 px wide.
            canvas.scale(scale, scale, newWidth / 2f, newHeight / 2f);
        }
        // The caller's drawable keeps these bounds after the call.
        drawable.setBounds(padding, padding, padding + width, padding + height);
        drawable.draw(canvas);
        return result;
    }

    /**
     * Returns a new {@code Bitmap} based on the specified Drawable.
     *
     * @param drawable The Drawable from which the bitmap is to be created.
     * @param width Desired bitmap width.
     * @param height Desired bitmap height.
     * @param padding The number of pixels padding in each direction.
     * @return The new bitmap.
     */
    public static Bitmap createBitmapFromDrawable(Drawable drawable, int width, int height, int padding) {
        return createBitmapFromDrawable(drawable, width, height, padding, 1.0f);
    }

    /**
     * Returns a new {@code Bitmap} based on the specified Drawable. That is, a bitmap containing the
     * entire contents of the drawable, at its natural intrinsic size.
     *
     * @param drawable The Drawable from which to create the Bitmap.
     */
    public static Bitmap createBitmapFromDrawableWithIntrinsicSize(Drawable drawable) {
        Bitmap result = null;
        // Returns the drawable's own bitmap rather than a new one. Returns null when the drawable
        // reports no positive intrinsic size. A null drawable is not accepted.
        if (drawable instanceof BitmapDrawable) {
            result = ((BitmapDrawable)drawable).getBitmap();
        } else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            result = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, result.getWidth(), result.getHeight());
            drawable.draw(new Canvas(result));
        }
        // Else, could not create a bitmap from the drawable, returning null.
        return result;
    }

    /**
     * Attempts to fit the given drawable to the specified size by decoding it to use image of a
     * proper size and by scaling it up/down as needed.
     *
     * @param resources The resources to use when fetching the drawable.
     * @param drawableId The resource ID of the drawable wanted.
     * @param maxWidth Max width of the bitmap.
     * @param maxHeight Max height of the bitmap.
     * @return The drawable with the maximum size possible of maxWidth and maxHeight, or null if the
     * fetching of the drawable failed (e.g. resource not found).
     */
    public static Bitmap decodeLargeDrawableResource(Resources resources, int drawableId, int maxWidth, int maxHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        Bitmap bitmap = null;

        // Decode bounds to be able to do sampling later on.
        BitmapFactory.decodeResource(resources, drawableId, o);
        // For a resource that BitmapFactory cannot decode, such as an XML drawable, the bounds
        // pass leaves outWidth and outHeight non-positive, so the drawable is rendered at its
        // intrinsic size instead.
        if (o.outWidth > 0 && o.outHeight > 0) {
            // Scale it down so deal with minimal amount of pixels as possible.
            o.inSampleSize = Utils.calculateSampleSizeToFit(
                    o.outWidth, o.outHeight, maxWidth, maxHeight);
            // The bounds-only pass returns no pixels, so the flag must be cleared before the
            // second decode or it would return null again.
            o.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(resources, drawableId, o);
        } else {
            // XML bitmapDrawable will reach this point.
            Drawable d = ResourcesCompat.getDrawable(resources, drawableId, null);
            if (d != null) {
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    bitmap = createBitmapFromDrawable(d, w, h, 0);
                }
            }
            if (bitmap == null) {
                return null;
            }
        }

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Skips scaling only when both sides are within bounds and at least one side equals
            // its max. Smaller images are scaled up and larger ones down.
            if ((width < maxWidth && height < maxHeight) ||
                    (width > maxWidth || height > maxHeight)) {
                float scale = Utils.calculateScalingToFit(width, height,
                        maxWidth, maxHeight, false);
                int newWidth = (int)(width * scale);
                int newHeight = (int)(height * scale);

                // Truncation can reduce a very thin image to 0 px, and createScaledBitmap rejects
                // a zero size. In that case null is returned and the decoded bitmap is not
                // recycled.
                if (newWidth > 0 && newHeight > 0) {
                    Bitmap newBitmap =
                            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    // createScaledBitmap returns the same instance when the size is unchanged;
                    // recycling it then would leave the caller with a dead bitmap.
                    if (newBitmap != bitmap) {
                        // Scaled bitmap is a new bitmap so delete the old one.
                        bitmap.recycle();
                    }
                    return newBitmap;
                }
                return null;
            }
        }

        return bitmap;
    }

    /**
     * Attempts to fit the given image to the specified size by decoding it to use image of a
     * proper size and by scaling and cropping it as needed. May be used with large images, unlike
     * a standard {@link BitmapFactory#decodeStream} call.
     *
     * @param context The context used to create the InputStream.
     * @param imageUri Uri of the image.
     * @param maxWidth Max width of the image.
     * @param maxHeight Max height of the image.
     * @return The decoded image, or null if the lookup failed.
     */
    public static Bitmap decodeLargeBitmap(Context context, Uri imageUri, int maxWidth,
                                           int maxHeight) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            ContentResolver cr = context.getContentResolver();

            // Decode bounds to be able to do sampling later on.
            try (InputStream inputStream = cr.openInputStream(imageUri)) {
                BitmapFactory.decodeStream(inputStream, null, o);
            }
            if (o.outWidth > 0 && o.outHeight > 0) {
                o.inSampleSize = Utils.calculateSampleSizeToFit(o.outWidth, o.outHeight,
                        maxWidth, maxHeight);
                o.inJustDecodeBounds = false;
                // Sampling time.
                try (InputStream inputStream = cr.openInputStream(imageUri)) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, o);
                }
                if (bitmap != null) {
                    Bitmap scaledBitmap = createScaledAndCroppedBitmap(bitmap, maxWidth, maxHeight);
                    // When the decoded image already has exactly the requested size it is returned
                    // as is, without cropping or recycling.
                    if (scaledBitmap != bitmap) {
                        // Scaled bitmap is a new bitmap so delete the old one
                        bitmap.recycle();
                        return scaledBitmap;
                    }
                }
            }
        } catch (IOException e) {
            Log.w("IconUtilities", "Failed to decode uri", e);
        }

        return bitmap;
    }

    /**
     * Scales the bitmap down to fit within the specified bounds. A bitmap that would have to be
     * scaled up is returned unchanged.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Utils.calculateScalingToFit(bitmap.getWidth(), bitmap.getHeight(),
                maxWidth, maxHeight, false);
        // A scale above 1 means the bitmap already fits, so the same instance is returned.
        if (scale > 1) {
            return bitmap;
        }

        // Math.max keeps both sides at least 1 px, since createScaledBitmap rejects zero. For
        // 1000x10 into 48x48, the scale 0.048 would round the height to 0.
        int destWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int destHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
    }

    /**
     * Create a scaled bitmap fit in given width and height using center crop behaviour.
     *
     * @param bitmap The bitmap to scale
     * @param width  The wanted width
     * @param height The wanted height
     *
     * @return A scaled bitmap matching the size width x height
     */
    public static Bitmap createScaledAndCroppedBitmap(
            Bitmap bitmap, int width, int height) {

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        if (bmpWidth == width && bmpHeight == height) {
            return bitmap;
        }

        // scale to cover both widths
        float scale = Math.min((float) bmpWidth / width, (float) bmpHeight / height);
        // Picks the largest centered region of the source that has the target's aspect ratio, then
        // stretches it to the target. For 400x300 into 100x100, the scale is 3 and src is 300x300
        // at left 50, top 0. This also scales up: 50x50 into 100x100 uses the whole source.
        int scaledWidth = (int) (width * scale);
        int scaledHeight = (int) (height * scale);

        // center the scaled content
        int left = (bmpWidth - scaledWidth) / 2;
        int top = (bmpHeight - scaledHeight) / 2;
        Rect src = new Rect(left, top, scaledWidth + left, scaledHeight + top);

        Rect target = new Rect(0, 0, width, height);

        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        scaled.setHasAlpha(bitmap.hasAlpha());
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(bitmap, src, target, null);
        return scaled;
    }

    /**
     * @param iconSize The size of the icon.
     * @return Gives the density dpi of the icon depending on the icon size.
     */
    public static int getAppIconDpi(int iconSize) {
        final int baseSize = 48;
        return getIconDpi(iconSize, baseSize);
    }

    /**
     * @param iconSize The size of the icon.
     * @return Gives the density dpi of the badge depending on the icon size.
     */
    public static int getBadgeIconDpi(int iconSize) {
        final int baseSize = 24;
        return getIconDpi(iconSize, baseSize);
    }

    /**
     * Walks the density buckets from highest to lowest and stops at the first one whose base size
     * is smaller than iconSize, so the result is the lowest density that still reaches iconSize.
     * Anything larger than the top bucket gets the top bucket. With baseSize 48 the thresholds are
     * 36, 48, 72, 96, 144 and 192 px, so iconSize 100 returns DENSITY_XXHIGH (144 is enough, 96 is
     * not).
     */
    private static int getIconDpi(int iconSize, final int baseSize) {
        // if we are above the largest density, just use max allowed
        int result = ICON_DENSITY_BUCKETS[ICON_DENSITY_BUCKETS.length - 1];
        // e.g. xhdpi=320 & size=48 should give,
        // 320 * 48 / 160dpi = 96px -> 2 * baseSize
        for (int i = ICON_DENSITY_BUCKETS.length - 1; i >= 0; i--) {
            // Integer arithmetic; every bucket times 24 or 48 divides evenly by 160, so no
            // threshold is rounded.
            if (iconSize <= ICON_DENSITY_BUCKETS[i] * baseSize / DisplayMetrics.DENSITY_DEFAULT) {
                result = ICON_DENSITY_BUCKETS[i];
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Loads and returns the icon associated with the specified {@code ResolveInfo}. If there is no
     * icon, then the system default icon is returned.
     *
     * @param context The {@link Context} to get icon resources from.
     * @param info The {@code ResolveInfo} to load the icon for.
     * @param density The density for which to load the icon.
     * @return The icon defined by {@code iconResource}, or the default system icon if no icon is
     * found.
     */
    public static Drawable loadIcon(Context context, ResolveInfo info, int density) {
        Drawable icon = null;
        try {
            // Zero means the activity declares no icon, and the system default is used.
            int iconResourceId = info.getIconResource();
            if (iconResourceId != 0) {
                PackageManager pm = context.getPackageManager();
                Resources resources =
                        pm.getResourcesForApplication(info.activityInfo.applicationInfo);
                icon = ResourcesCompat.getDrawableForDensity(resources, iconResourceId, density, null);
            }
        } catch (final PackageManager.NameNotFoundException | Resources.NotFoundException
                | OutOfMemoryError e) {
            icon = null;
        }
        if (icon == null) {
            icon = getSystemDefaultAppIcon(density);
        }
        return icon;
    }

    /**
     * Returns the icon associated with the specified {@code AppInfo}. If there is no icon, then the
     * system default icon is returned.
     *
     * @param info The {@code AppInfo} to load the icon for.
     * @param density The density for which to load the icon.
     * @return The icon of the app, or the default system icon if no icon is found.
     */
    public static Drawable loadIcon(PackageHandler.AppInfo info, int density) {
        Drawable icon = null;
        try {
            icon = info.getIcon(density);
        } catch (OutOfMemoryError e) {
            Log.e("IconUtilities", "Error loading icon: " + info, e);
        }
        if (icon == null) {
            icon = getSystemDefaultAppIcon(density);
        }
        return icon;
    }

    /**
     * Returns a drawable of the specified Application icon. If the application is not set
     * or if the icon cannot be loaded, null is returned instead, unless the default icon is
     * used as fallback.
     *
     * @param context Application context.
     * @param packageName The packageName of the application.
     * @param density The density that the icon should be scaled to.
     * @param useDefaultIconAsFallback Set to true to use default icon as fallback when invalid
     *               package name.
     * @return drawable of the icon.
     */
    public static Drawable loadApplicationIcon(
            Context context,
            String packageName,
            int density,
            boolean useDefaultIconAsFallback) {
        Drawable drawable = loadApplicationIcon(context, packageName, density);
        if (useDefaultIconAsFallback && drawable == null) {
            drawable = getSystemDefaultAppIcon(density);
        }
        return drawable;
    }

    private static Drawable loadApplicationIcon(Context context, String packageName, int density) {
        Drawable drawable = null;
        // A null package name, an unknown package, a missing icon resource or an icon ID of 0 all
        // give null here.
        if (packageName != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                if (info != null && info.icon != 0) {
                    Resources resources = packageManager.getResourcesForApplication(info);
                    if (resources != null) {
                        drawable = ResourcesCompat.getDrawableForDensity(
                                resources, info.icon, density, null);
                    }
                }
            } catch (final PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                // Ignore
            }
        }
        return drawable;
    }
    /**
     * Loads a drawable of another application by its resource name.
     *
     * @param context Application context.
     * @param packageName The package of the application.
     * @param drawableName The name of the drawable resource in that package.
     * @param density The density to load the drawable for.
     * @return The drawable, or null when the package or the drawable is not found.
     */
    public static Drawable loadDrawableForApplication(Context context, String packageName,
            String drawableName, int density) {
        try {
            Resources resources = context.getPackageManager()
                    .getResourcesForApplication(packageName);
            int id = resources.getIdentifier(drawableName, "drawable", packageName);
            return id == 0 ? null
                    : ResourcesCompat.getDrawableForDensity(resources, id, density, null);
        } catch (final PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Returns a bitmap representing the default systems app icon.
     *
     * @param context {@link Context} to get resources from.
     * @param density Density for which to load the icon.
     * @param size The requested icon size.
     * @return Default systems app icon.
     */
    public static Bitmap getSystemDefaultAppIcon(Context context, int density, int size) {
        // Padding 1 with crop makes the result size + 2 px on each side; a smaller bitmap icon is
        // scaled up to fill size.
        return createIconBitmap(
                context,
                size,
                size,
                getSystemDefaultAppIcon(density),
                1,
                true);
    }

    /**
     * Returns a drawable representing the default systems app icon.
     *
     * @param density Density for which to load the icon.
     * @return Default systems app icon.
     */
    private static Drawable getSystemDefaultAppIcon(int density) {
        return ResourcesCompat.getDrawableForDensity(Resources.getSystem(),
                android.R.drawable.sym_def_app_icon, density, null);
    }

    /**
     * Loads the icon without badge from a specified resource and returns the icon.
     * The icon is scaled to the input size.
     *
     * @param context Application context.
     * @param drawableID The resource drawable id.
     * @param density The density that the icon should be scaled to.
     * @param size The requested icon size.
     * @return The scaled drawable of the icon.
     */
    public static Bitmap createIconFromDrawable(Context context, int drawableID, int density, int size) {
        // Skinned resources are preferred; the context's own resources are used when no skin is
        // loaded.
        Resources resources = HomeApplication.getSkinnedResources();
        if (resources == null) {
            resources = context.getResources();
        }

        Drawable iconDrawable = ResourcesCompat.getDrawableForDensity(
                resources, drawableID, density, context.getTheme());

        return createIconBitmap(context, size, size, iconDrawable, 1, true);
    }

    /**
     * Converts the bitmap to gray scale implementation.
     *
     * @param bitmap Bitmap to convert.
     */
    public static void convertBitmapToGrayscale(Bitmap bitmap) {
        // The bitmap is drawn onto itself, so a copy taken before drawing serves as the unchanged
        // source. The bitmap passed in must be mutable, because a Canvas is created on it.
        Bitmap src = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(src, 0, 0, paint);
    }

    /**
     * Constructs a new {@code Bitmap} based on the specified Drawable
     * If the drawable is instance of BitmapDrawable, the bitmap from it is
     * used. If the Drawable is an AdaptiveIconDrawable it is drawn slightly
     * scaled down into a bitmap of the given size.
     * Otherwise, the drawable is drawn into a bitmap of the given size.
     *
     * @param drawable The Drawable from which the bitmap is to be created
     * @param width desired width
     * @param height desired height
     *
     * @return the new bitmap
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height) {
        // A BitmapDrawable's bitmap is returned as is, ignoring width and height.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && drawable instanceof AdaptiveIconDrawable) {
            return createBitmapFromDrawable(drawable, width, height, 0, 0.914f);
        } else if (drawable != null) {
            return createBitmapFromDrawable(drawable, width, height, 0);
        } else {
            return null;
        }
    }

    /**
     * To be used when the drawable is used as an icon but might not provide its own icon mask,
     * i.e. the drawable might be a large icon with transparent pixels.
     *
     * This method will scale the drawable to fill up the given canvas.
     *
     * @param drawable The Drawable from which the bitmap is to be created.
     * @param scale The scale to use when drawing onto the canvas.
     * @param size The width and height of the canvas.
     */
    @SuppressLint("WrongConstant")
    public static Bitmap createAdaptiveStyleIconBitmap(Context context, Drawable drawable, float scale, int size) {
        // sCanvas and sOldBounds are shared statics, so the whole body must hold this lock.
        synchronized (sCanvas) {
            if (drawable instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) drawable;
                // A PaintDrawable has no intrinsic size of its own; setting it to size makes it
                // fill the square.
                painter.setIntrinsicWidth(size);
                painter.setIntrinsicHeight(size);
            } else if (drawable instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int width = size, height = size;
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                float ratio = (float) intrinsicWidth / intrinsicHeight;
                // Fits the drawable's aspect ratio inside the square, then centers it. Intrinsic
                // 200x100 into 96 gives 96x48 at top 24.
                if (intrinsicWidth > intrinsicHeight) {
                    height = (int) (size / ratio);
                } else if (intrinsicHeight > intrinsicWidth) {
                    width = (int) (size * ratio);
                }
            }
            final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);
            final int left = (size - width) / 2;
            final int top = (size - height) / 2;
            sOldBounds.set(drawable.getBounds());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
                final int offset = Math.min(left, top);
                final int size2 = Math.max(width, height);
                drawable.setBounds(offset, offset, size2, size2);
            } else {
                drawable.setBounds(left, top, left + width, top + height);
            }

            // The scale is undone before the shared canvas is released, so it never carries over
            // to the next call.
            int count = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.scale(scale, scale, size / 2f, size / 2f);
            drawable.draw(canvas);
            canvas.restoreToCount(count);
            // Restores the caller's bounds; the caller's drawable ends with the same bounds it
            // came in with.
            drawable.setBounds(sOldBounds);
            // Detaches the result from the shared canvas so the static canvas holds no reference
            // to it.
            canvas.setBitmap(null);
            return bitmap;
        }

    }
}
