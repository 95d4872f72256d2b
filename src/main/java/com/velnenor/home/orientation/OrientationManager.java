package com.velnenor.home.orientation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.settings.UserSettings;

/**
 * Decides the orientation that Home asks for. Home stays in portrait unless it may rotate: on a
 * large screen, when the user allows rotation, while docked (desk stand, car), on a wireless
 * charger, or while showing on an external display. A portrait lock wins over all of these. The
 * owner registers the receivers and the settings listener, and sets mUiMode and mUserSettings.
 */
public final class OrientationManager {

    /**
     * Applies the requested orientation.
     */
    public interface Listener {
        void setRequestedOrientation(int requestedOrientation);
    }

    private final Listener mListener;

    /** The UI mode last seen, as UiModeManager's mode type or Configuration.uiMode. */
    public int mUiMode;

    public UserSettings mUserSettings;

    public boolean mIsOrientationLockedToPortrait;

    /** True while the device charges wirelessly. */
    boolean mIsOnWirelessCharger;

    private Context mContext;

    public final BroadcastReceiver mDeskStandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext = context;
            updateRequestedOrientation();
        }
    };

    public final BroadcastReceiver mSonyWirelessChargerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext = context;
            boolean wireless = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                    == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            if (wireless != mIsOnWirelessCharger) {
                mIsOnWirelessCharger = wireless;
                updateRequestedOrientation();
            }
        }
    };

    public final BroadcastReceiver mWifiDisplayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext = context;
            updateRequestedOrientation();
        }
    };

    public final UserSettings.UserSettingsListener mUserSettingsListener =
            new UserSettings.UserSettingsListener() {
        @Override
        public void onAllowRotateChanged() {
            updateRequestedOrientation();
        }

        @Override
        public void onUserSettingsLoaded() {
            updateRequestedOrientation();
        }

        @Override
        public void onResourcesChanged() {
        }

        @Override
        public void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean showNotification) {
        }

        @Override
        public void onHideAppTrayIconChanged(boolean hide) {
        }

        @Override
        public void onIconScalingChanged() {
        }

        @Override
        public void onIconSizeChanged() {
        }

        @Override
        public void onGridSizeChanged() {
        }

        @Override
        public void onShowLabelsInStageChanged() {
        }

        @Override
        public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
        }

        @Override
        public void onAutoArrangeItemsChanged() {
        }

        @Override
        public void onOnlineSuggestionsStatusChanged(boolean enabled) {
        }

        @Override
        public void onIconPackChanged() {
        }

        @Override
        public void onIconBackPlateChanged() {
        }
    };

    public OrientationManager(Listener listener) {
        mListener = listener;
    }

    /**
     * Asks the listener for portrait, or for the sensor's orientation where Home may rotate.
     */
    public void updateRequestedOrientation() {
        boolean mayRotate = !mIsOrientationLockedToPortrait && (HomeApplication.useTabletLayout()
                || (mUserSettings != null && UserSettings.useSystemAutoRotate())
                || isDocked() || mIsOnWirelessCharger || hasPresentationDisplay());
        mListener.setRequestedOrientation(mayRotate ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private boolean isDocked() {
        int type = mUiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_DESK || type == Configuration.UI_MODE_TYPE_CAR;
    }

    private boolean hasPresentationDisplay() {
        if (mContext == null) {
            return false;
        }
        DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        return dm != null
                && dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }
}
