package com.sonyericsson.home.layer.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.paneview.PaneView;

/**
 * Manages the uninstall mode in app tray. When uninstall mode is on only uninstallable apps and
 * groups will be enabled.
 */
public class UninstallModeManager {

    private final PaneView mPaneView;

    private final Bitmap mUninstallIcon;

    private final AppTrayAdapter.AdaptorEnabledChecker mEnabledChecker;

    private final AppTrayAdapter mAdapter;

    private final AppTrayRendererFactory mRendererFactory;

    private final int mBadgeOffsetY;

    private final int mBadgeOffsetX;

    private boolean mUninstallModeEnabled;

    /**
     * Constructor.
     *
     * @param context An activity context.
     * @param appTrayView The app tray view.
     * @param rendererFactory The app tray renderer factory.
     * @param appTrayAdapter The app tray adapter.
     * @param packageLoader The data loader instance.
     */
    public UninstallModeManager(final Context context, final View appTrayView,
            final AppTrayRendererFactory rendererFactory, final AppTrayAdapter appTrayAdapter,
            final PackageLoader packageLoader) {
        mPaneView = (PaneView)appTrayView.findViewById(R.id.apptray_pane_view);
        mRendererFactory = rendererFactory;
        mAdapter = appTrayAdapter;
        final Resources resources = context.getResources();
        // The badge is decoded once and reused each time uninstall mode is turned on.
        Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.delete_badge);
        mUninstallIcon = icon;
        mBadgeOffsetX = resources.getDimensionPixelOffset(R.dimen.apptray_uninstall_badge_offset_x);
        mBadgeOffsetY = resources.getDimensionPixelOffset(R.dimen.apptray_uninstall_badge_offset_y);
        // In uninstall mode, an activity is enabled only if the package loader says it is
        // uninstallable. Groups are always enabled. Any other item, including a null one, is
        // disabled.
        mEnabledChecker = new AppTrayAdapter.AdaptorEnabledChecker() {
            @Override
            public boolean isEnabled(final int position) {
                Info info = mAdapter.getItem(position);
                if (info instanceof ActivityInfo) {
                    ActivityInfo activityInfo = (ActivityInfo)info;
                    return AppTrayModelManager.isUninstallable(packageLoader, activityInfo);
                } else if (info instanceof InfoGroup) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Will enable the uninstall mode, and set up the correct renderer and enabled items.
     *
     * @param on set to true to enable uninstall mode, false to disable it
     */
    public void setUninstallModeEnabled(final boolean on) {
        if (on) {
            // The badge, the enabled checker and the standard renderers are switched together, so
            // icons and clickability always agree.
            mRendererFactory.setBadgeIcon(mUninstallIcon, mBadgeOffsetX, mBadgeOffsetY);
            mAdapter.setEnabledChecker(mEnabledChecker);
            mPaneView.setEnableStandardRenderers(true);
            // The long-click listener is removed while uninstall mode is on. Turning the mode off
            // does not restore it, so the caller has to set it again.
            mPaneView.setOnItemLongClickListener(null);
        } else {
            // A null icon with zero offsets removes the badge from the renderers.
            mRendererFactory.setBadgeIcon(null, 0, 0);
            mAdapter.setEnabledChecker(null);
            mPaneView.setEnableStandardRenderers(false);
        }
        mUninstallModeEnabled = on;
    }

    /**
     * Checks if uninstall mode is enabled.
     *
     * @return true if uninstall mode is enabled, false otherwise
     */
    public boolean isUninstallModeEnabled() {
        return mUninstallModeEnabled;
    }
}
