/*
 * Base for resource loaders that holds shared icon state: the size and density in IconInfo, an
 * icon pack, and lazily built default and loading bitmaps. The getters read this state and build
 * the bitmaps under mIconLock, so concurrent callers get one cached bitmap of each kind. mIconInfo
 * must be set before the first getLoadingIcon call, and before getDefaultIcon if loadDefaultIcon
 * is not overridden, because both read its dpi and size.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.ResourceLoader;

public abstract class IconLabelResourceLoader implements ResourceLoader {
    public Bitmap mDefaultBitmap;
    public IconInfo mIconInfo;
    public final Object mIconLock = new Object();
    public IconPack mIconPack;
    public Bitmap mLoadingBitmap;
    protected final Context mContext;

    public static final class IconInfo {
        public final int dpi;
        public final int size;

        public IconInfo(int iconSize) {
            this.size = iconSize;
            // The density is computed from the pixel size rather than passed in, so both fields
            // describe the same icon.
            this.dpi = IconUtilities.getAppIconDpi(iconSize);
        }
    }

    public IconLabelResourceLoader(Context context) {
        this.mContext = context;
    }

    public final IconInfo getIconInfo() {
        IconInfo iconInfo;
        synchronized (this.mIconLock) {
            iconInfo = this.mIconInfo;
        }
        return iconInfo;
    }

    protected final IconPack getIconPack() {
        IconPack iconPack;
        synchronized (this.mIconLock) {
            iconPack = this.mIconPack;
        }
        return iconPack;
    }

    protected final Bitmap getDefaultIcon() {
        Bitmap bitmap;
        synchronized (this.mIconLock) {
            if (this.mDefaultBitmap == null) {
                // Built once and then reused. Subclasses change its source by overriding
                // loadDefaultIcon, which runs while the lock is held.
                this.mDefaultBitmap = loadDefaultIcon(this.mIconInfo);
            }
            bitmap = this.mDefaultBitmap;
        }
        return bitmap;
    }

    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        return IconUtilities.getSystemDefaultAppIcon(this.mContext, iconInfo.dpi, iconInfo.size);
    }

    protected final Bitmap getLoadingIcon() {
        Bitmap bitmap;
        synchronized (this.mIconLock) {
            if (this.mLoadingBitmap == null) {
                // Same lazy pattern as the default icon, but the source is fixed to the loading
                // drawable at the current size and density.
                this.mLoadingBitmap = IconUtilities.createIconFromDrawable(this.mContext, R.drawable.home_application_loading, this.mIconInfo.dpi, this.mIconInfo.size);
            }
            bitmap = this.mLoadingBitmap;
        }
        return bitmap;
    }
}
