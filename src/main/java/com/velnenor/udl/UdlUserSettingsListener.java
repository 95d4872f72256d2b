/*
 * Keeps upload logging in step with the online-suggestions setting: when settings finish loading
 * it reads the current value, and on each later change it passes the new status, both into
 * UdlUploadService.initLogging with the stored context. All other settings callbacks do nothing.
 */
package com.velnenor.udl;

import android.content.Context;

import com.velnenor.home.settings.UserSettings;

/**
 * Handles user settings changes related to online suggestion.
 */
public final class UdlUserSettingsListener implements UserSettings.UserSettingsListener {

    final UserSettings userSettings;
    final Context context;

    /**
     * Sets up user settings listener.
     *
     * @param userSettings setting source.
     * @param context context of settings changes.
     */
    public UdlUserSettingsListener(UserSettings userSettings, Context context) {
        this.userSettings = userSettings;
        this.context =  context;
    }

    @Override
    public void onUserSettingsLoaded() {
        // Read through the static UserSettings accessor rather than the userSettings field, once
        // loading completes.
        boolean enable = UserSettings.isOnlineSuggestionsEnabled();
        UdlUploadService.initLogging(enable, context);
    }

    @Override
    public void onOnlineSuggestionsStatusChanged(boolean status) {
        // The new status goes straight through, so logging follows each toggle without re-reading
        // settings.
        UdlUploadService.initLogging(status, context);
    }

    /**
     * Layout, icon, rotation and page callbacks below are no-ops.
     */
    @Override
    public void onAutoArrangeItemsChanged() {
    }

    @Override
    public void onShowLabelsInStageChanged() {
    }

    @Override
    public void onIconScalingChanged() {
    }

    @Override
    public void onIconBackPlateChanged() {
    }

    @Override
    public void onGridSizeChanged() {
    }

    @Override
    public void onIconPackChanged() {
    }

    @Override
    public void onIconSizeChanged() {
    }

    @Override
    public void onResourcesChanged() {
    }

    @Override
    public void onAllowRotateChanged() {
    }

    @Override
    public void onPageTransitionChanged(UserSettings.PageTransition page) {
    }

    @Override
    public void onHideAppTrayIconChanged(boolean enable) {
    }

    @Override
    public void onGoogleNowPageOnDesktopChanged(boolean addPageFirst, boolean googleNowPageEnabled) {
    }
}
