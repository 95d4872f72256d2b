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
 * Manages the Share Apps functionality.
 */
public class AppTrayShareManager {

    private final PaneView mPaneView;
    private final AppTrayRendererFactory mRendererFactory;
    private final AppTrayAdapter mAdapter;
    private final AppTrayAdapter.AdaptorEnabledChecker mEnabledChecker;
    private final Bitmap mShareIcon;
    private final int mBadgeOffsetX;
    private final int mBadgeOffsetY;
    private boolean mShareModeEnabled;

    /**
     * Creates a new AppTrayShareManager.
     *
     * @param context The application context.
     * @param appTrayView The apptray.
     * @param factory The apptray renderer factory.
     * @param adapter The apptray adapter.
     * @param loader The package loader.
     */
    public AppTrayShareManager(Context context, View appTrayView,
            AppTrayRendererFactory factory, AppTrayAdapter adapter, PackageLoader loader) {
        // Must exist in appTrayView; enableShareMode uses mPaneView without a null check.
        mPaneView = (PaneView)appTrayView.findViewById(R.id.apptray_pane_view);
        mRendererFactory = factory;
        mAdapter = adapter;

        Resources resources = context.getResources();
        // Decoded once and reused every time share mode is entered.
        mShareIcon = BitmapFactory.decodeResource(resources, R.drawable.share_badge);
        mBadgeOffsetX = resources.getDimensionPixelOffset(R.dimen.apptray_share_badge_offset_x);
        mBadgeOffsetY = resources.getDimensionPixelOffset(R.dimen.apptray_share_badge_offset_y);

        // Folders are always enabled, activities only when sharable, and anything else, null
        // included, is disabled.
        mEnabledChecker = new AppTrayAdapter.AdaptorEnabledChecker() {
            @Override
            public boolean isEnabled(int index) {
                Info item = mAdapter.getItem(index);
                if (item instanceof ActivityInfo) {
                    return ((ActivityInfo)item).isSharable();
                } else if (item instanceof InfoGroup) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Enables or disables the share apps mode.
     *
     * @param enabled If true the share apps mode will be enabled.
     */
    public void enableShareMode(boolean enabled) {
        if (enabled) {
            // The badge and checker are set before standard renderers are switched on, so
            // renderers created from then on already see share state.
            mRendererFactory.setBadgeIcon(mShareIcon, mBadgeOffsetX, mBadgeOffsetY);
            mAdapter.setEnabledChecker(mEnabledChecker);
            mPaneView.setEnableStandardRenderers(true);
            // Turning share mode off does not restore a long-click listener; the caller has to set
            // it again.
            mPaneView.setOnItemLongClickListener(null);
        } else {
            // Clears the badge for renderers obtained or updated afterwards.
            mRendererFactory.setBadgeIcon(null, 0, 0);
            mAdapter.setEnabledChecker(null);
            mPaneView.setEnableStandardRenderers(false);
        }
        mShareModeEnabled = enabled;
    }

    /**
     * Tests whether the share apps mode is enabled.
     *
     * @return True if the share apps mode is enabled.
     */
    public boolean isShareModeEnabled() {
        return mShareModeEnabled;
    }
}
