/*
 * Produces promise icons for pending installs. getResource looks up the install session by the
 * item's session id and takes its label, icon and progress. It reshapes the icon in adaptive style
 * and dims it, or falls back to a dimmed default icon. Later updates only copy the session's
 * current progress into the existing resource. Placeholders use the loading icon, and the release
 * and unavailability callbacks do nothing.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.PackageInstallerHandler.InstallSession;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.settings.UserSettings;

/**
 * A class that will handle loading and unloading of promise icons on the device.
 */
public final class PromiseResourceLoader extends IconResourceLoader {

    private final PackageInstallerHandler mPackageInstallerHandler;

    private final UserSettings mUserSettings;

    /**
     * @param context the Android context, for loading resources and drawables.
     * @param packageHandler the package handler, for getting package information.
     * @param userSettings the user settings for icon loading properties.
     */
    public PromiseResourceLoader(Context context, PackageHandler packageHandler,
                                 UserSettings userSettings) {
        super(context);
        mPackageInstallerHandler = packageHandler.mPackageInstallerHandler;
        mUserSettings = userSettings;
    }

    @Override
    public int getLoaderId() {
        return R.id.promise_resource_loader;
    }

    @Override
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        // The default promise icon gets the same dimming as session icons, so both fallback and
        // real promises are shown greyed.
        Bitmap bitmap = IconUtilities.createIconFromDrawable(mContext,
                R.drawable.default_promise_icon, iconInfo.dpi, iconInfo.size);
        return createPromiseIconBitmap(bitmap);
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
                                    ResourcePreloader resourcePreloader) {
        PromiseBase promiseItem = (PromiseBase)item;
        // A null session leaves the empty label, zero progress and default icon.
        InstallSession session = mPackageInstallerHandler.getInstallSession(promiseItem
                .mSessionId);
        String label = "";
        float progress = 0f;
        Bitmap icon = null;

        if (session != null) {
            // Widget promises show a fixed install label. App promises use the session's app
            // label, or an empty string if it has none.
            if (promiseItem instanceof PromiseWidgetItem) {
                label = context.getString(R.string.home_promise_widget_install_label);
            } else {
                CharSequence appLabel = session.mSessionInfo.getAppLabel();
                label = appLabel != null ? appLabel.toString() : "";
            }
            // Progress is copied once here; later values arrive through updateResource.
            icon = session.mSessionInfo.getAppIcon();
            progress = session.mProgress;
        }

        if (icon != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), icon);
            // The back plate choice comes from the user setting. On O and above,
            // getAdaptiveStyleIcon adds it only when the icon does not fill the circular mask.
            boolean addBackPlate = UserSettings.shouldAddBackPlate();
            icon = getAdaptiveStyleIcon(bitmapDrawable, addBackPlate);
            // Dimming is applied after reshaping, so any back plate is dimmed along with the icon.
            icon = createPromiseIconBitmap(icon);
        } else {
            icon = getDefaultIcon();
        }
        // Marked not default even when the fallback icon was used. Only the placeholder from
        // getDefaultResource is marked default.
        return new PromiseResource(label, icon, progress, false);
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem resource) {
        // Other item or resource types are returned unchanged, and a missing session keeps the
        // last known progress.
        if (item instanceof PromiseBase && resource instanceof PromiseResource) {
            PromiseBase promiseItem = (PromiseBase) item;
            InstallSession session = mPackageInstallerHandler.getInstallSession(promiseItem.mSessionId);
            PromiseResource promiseResource = (PromiseResource) resource;
            if (session != null) {
                promiseResource.mProgress = session.mProgress;
            }
        }
        return resource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // The placeholder has an empty label, the loading icon, zero progress and the default
        // flag.
        return new PromiseResource("", getLoadingIcon(), 0, true);
    }

    private static Bitmap createPromiseIconBitmap(Bitmap icon) {
        // Draws into a fresh ARGB_8888 bitmap of the same size, so the input bitmap is not
        // changed.
        Bitmap promiseIconBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas promiseIconCanvas = new Canvas(promiseIconBitmap);
        final Paint paint = new Paint();
        // Each colour channel c becomes c*0x5f/255+0x1f. For example, white 255 becomes 95+31=126
        // and black 0 becomes 31, giving a greyed, low-contrast icon.
        paint.setColorFilter(new LightingColorFilter(0x5f5f5f, 0x1f1f1f));
        // With SRC mode the source pixels replace the empty canvas, scaled by this alpha of 230
        // out of 255, about 90% opacity.
        paint.setAlpha(230);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        promiseIconCanvas.drawBitmap(icon, 0, 0, paint);
        return promiseIconBitmap;
    }

    @Override
    public boolean releaseResource(boolean deleted, Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        // No cache so nothing to do
        return deleted;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        // Always reports success, since this loader keeps nothing to remove.
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // No cache so nothing to do
    }

    @Override
    public void resourceSuspended(ResourceItem resourceItem) {
        // No cache so nothing to do
    }
}
