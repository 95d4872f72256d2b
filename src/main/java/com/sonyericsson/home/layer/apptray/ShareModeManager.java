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
 * Manages the share mode of app tray. When share mode is enabled, only sharable apps will be
 * clickable and a badge is drawn on top of the icon.
 */
public class ShareModeManager {

    private final PaneView mPaneView;

    private final Bitmap mShareIcon;

    private final AppTrayAdapter.AdaptorEnabledChecker mEnabledChecker;

    private final int mBadgeOffsetX;

    private final int mBadgeOffsetY;

    private final AppTrayAdapter mAdapter;

    private final AppTrayRendererFactory mRendererFactory;

    private boolean mShareModeEnabled;

    /**
     * Creates the ShareModeManager.
     *
     * @param context An active activity context.
     * @param appTrayView The App tray view.
     * @param rendererFactory The renderer factory needed to draw the badge on top of the icon.
     * @param appTrayAdapter The app tray adapter that is currently being used. The adapter needs to
     *            be updated if the enabled state of the items is changing.
     * @param packageLoader The data loader instance.
     */
    public ShareModeManager(final Context context, final View appTrayView,
            final AppTrayRendererFactory rendererFactory, final AppTrayAdapter appTrayAdapter,
            final PackageLoader packageLoader) {
        mPaneView = (PaneView)appTrayView.findViewById(R.id.apptray_pane_view);
        mRendererFactory = rendererFactory;
        mAdapter = appTrayAdapter;
        final Resources resources = context.getResources();
        // The badge is decoded once and kept for the manager's lifetime. It is reused each time
        // share mode is turned on.
        Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.share_badge);
        mShareIcon = icon;
        mBadgeOffsetX = resources.getDimensionPixelOffset(R.dimen.apptray_share_badge_offset_x);
        mBadgeOffsetY = resources.getDimensionPixelOffset(R.dimen.apptray_share_badge_offset_y);
        // In share mode, an activity is enabled only if it is sharable. Groups are always enabled.
        // Any other item, including a null one, is disabled.
        mEnabledChecker = new AppTrayAdapter.AdaptorEnabledChecker() {
            @Override
            public boolean isEnabled(final int position) {
                Info info = mAdapter.getItem(position);
                if (info instanceof ActivityInfo) {
                    ActivityInfo activityInfo = (ActivityInfo)info;
                    return activityInfo.isSharable();
                } else if (info instanceof InfoGroup) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Will enable the share mode, and set up the correct renderer and enabled items.
     *
     * @param on set to true to enable share mode, false to disable it
     */
    public void enableShareMode(final boolean on) {
        if (on) {
            // The badge, the enabled checker and the standard renderers are switched together, so
            // icons and clickability always agree.
            mRendererFactory.setBadgeIcon(mShareIcon, mBadgeOffsetX, mBadgeOffsetY);
            mAdapter.setEnabledChecker(mEnabledChecker);
            mPaneView.setEnableStandardRenderers(true);
            // The long-click listener is removed while share mode is on. Turning the mode off does
            // not restore it, so the caller has to set it again.
            mPaneView.setOnItemLongClickListener(null);
        } else {
            // A null icon with zero offsets removes the badge from the renderers.
            mRendererFactory.setBadgeIcon(null, 0, 0);
            mAdapter.setEnabledChecker(null);
            mPaneView.setEnableStandardRenderers(false);
        }
        mShareModeEnabled = on;
    }

    /**
     * Checks if share mode is enabled.
     *
     * @return true if share mode is enabled, false otherwise
     */
    public boolean isShareModeEnabled() {
        return mShareModeEnabled;
    }
}
