package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconGenerator;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.ResourceLoader;

/**
 * Provide methods that will help the Icon loading.
 */
public abstract class IconResourceLoader implements ResourceLoader {

    /**
     * The Android context, for loading resources and drawables.
     */
    protected final Context mContext;

    /**
     * The currently set icon pack, if any.
     */
    public IconPack mIconPack;

    /**
     * Size, dpi and normalizer for icons. It must be set before the default, loading or back plate
     * icons are built, because they read its fields.
     */
    public IconInfo mIconInfo;

    /**
     * The cached default icon.
     */
    public Bitmap mDefaultBitmap;

    /**
     * The cached loading icon.
     */
    public Bitmap mLoadingBitmap;

    /**
     * The cached back plate icon.
     */
    public Bitmap mBackPlateIcon;

    /**
     * Template mask cached on first use. Each call works on its own copy of it.
     */
    private Path mCircularMask;
    private IconGenerator mIconGenerator;

    /**
     * Lock guarding the icon fields.
     */
    public final Object mIconLock = new Object();

    /**
     * @param context the Android context, for loading resources and drawables.
     */
    public IconResourceLoader(Context context) {
        mContext = context;
    }

    /**
     * Get the current IconInfo object.
     */
    public final IconInfo getIconInfo() {
        synchronized (mIconLock) {
            return mIconInfo;
        }
    }

    /**
     * Get current IconPack.
     */
    protected final IconPack getIconPack() {
        synchronized (mIconLock) {
            return mIconPack;
        }
    }

    /**
     * Gets, and sets if needed, the default icon for this loader.
     * @return the default icon Bitmap.
     */
    protected final Bitmap getDefaultIcon() {
        // Built once on first request and then reused until mDefaultBitmap is set back to null.
        synchronized (mIconLock) {
            if (mDefaultBitmap == null) {
                mDefaultBitmap = loadDefaultIcon(mIconInfo);
            }
            return mDefaultBitmap;
        }
    }

    /**
     * Loads the default icon for this loader.
     * @param iconInfo dpi and size to use for icon.
     * @return the loaded default icon Bitmap.
     */
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        // Subclasses override this; the base version returns the system default app icon.
        return IconUtilities.getSystemDefaultAppIcon(mContext,
                iconInfo.dpi, iconInfo.size);
    }

    private Bitmap getBackPlateIcon() {
        // Created lazily at the current icon size and reused afterwards.
        synchronized (mIconLock) {
            if (mBackPlateIcon == null) {
                IconInfo iconInfo = mIconInfo;
                mBackPlateIcon = IconUtilities.createIconFromDrawable(mContext,
                        R.drawable.adaptive_icon_backplate, iconInfo.dpi, iconInfo.size);
            }
            return mBackPlateIcon;
        }
    }

    /**
     * Gets, and sets if needed, the loading icon for this loader.
     * @return the loading icon Bitmap.
     */
    protected final Bitmap getLoadingIcon() {
        synchronized (mIconLock) {
            // Created lazily from the promise placeholder drawable and reused afterwards.
            if (mLoadingBitmap == null) {
                IconInfo iconInfo = mIconInfo;
                mLoadingBitmap = IconUtilities.createIconFromDrawable(mContext,
                        R.drawable.default_promise_icon, iconInfo.dpi, iconInfo.size);
            }
            return mLoadingBitmap;
        }
    }

    /**
    * Renders an icon in adaptive icon style.
    * On O or above, a back plate is added if requested and the icon doesn't fit the circular mask.
    * @param userDefaultIcon icon to be used as base icon.
    * @param addBackPlate if back plate will be added to render adaptive.
    * @return icon which has been scaled to the adaptive icon style.
    */
    final Bitmap getAdaptiveStyleIcon(Drawable userDefaultIcon, boolean addBackPlate) {
        IconInfo iconInfo = getIconInfo();
        // Below API 26 there is no adaptive mask to test against, so the icon is always reshaped
        // and no back plate is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // For build version below O, icon always need to be reshaped as adaptive icon style.
            boolean[] outShape = null;
            float scale = iconInfo.iconNormalizer.getScale(userDefaultIcon, null, outShape);
            return IconUtilities.createAdaptiveStyleIconBitmap(mContext, userDefaultIcon, scale, iconInfo.size);
        } else {
            // For build version of O or above, check if icon can be applied without reshape.
            boolean[] outShape = new boolean[1];

            IconNormalizer iconNormalizer = iconInfo.iconNormalizer;
            if (mCircularMask == null) {
                // The mask is taken with 1×1 bounds, so the path is in unit coordinates and
                // independent of icon size.
                AdaptiveIconDrawable drawable = (AdaptiveIconDrawable)mContext.getDrawable(R.drawable.legacy_adaptive_icon);
                drawable.setBounds(0, 0, 1, 1);
                mCircularMask = drawable.getIconMask();
            }
            Path circularMask = new Path(mCircularMask);
            float scale = iconNormalizer.getScale(userDefaultIcon, circularMask, outShape);
            Bitmap iconMask = IconUtilities.createAdaptiveStyleIconBitmap(mContext, userDefaultIcon, scale, iconInfo.size);
            // outShape[0] is true when the icon already fits the circular mask. In that case the
            // reshaped icon is returned without a back plate.
            if (addBackPlate && !outShape[0]) {
                Bitmap backPlate = getBackPlateIcon();
                int iconBgColor = iconInfo.size;
                if (mIconGenerator == null) {
                    mIconGenerator = new IconGenerator();
                }
                return mIconGenerator.generateIcon(iconMask, backPlate, null, null, iconBgColor, 0.72f, 0);
            } else {
                return iconMask;
            }
        }

    }

    /**
     * Info about the icon size and dpi to use.
     */
    public static final class IconInfo {
        public final int size;
        public final int dpi;
        final IconNormalizer iconNormalizer;

        /**
         * @param iconSize icon size to use, in pixels.
         * @param iconNormalizer normalizer used to scale icons.
         */
        public IconInfo(int iconSize, IconNormalizer iconNormalizer) {
            size = iconSize;
            dpi = IconUtilities.getAppIconDpi(iconSize);
            this.iconNormalizer = iconNormalizer;
        }
    }
}
