/*
 * Runs in the background to compare the stored Home version code and Android SDK level against the
 * current ones, kept in two private shared-preference files. Each stored value is rewritten when
 * it differs or is missing. The task reports true only when a previously stored Home version code
 * differs from the constant; onPostExecute copies that into the checker's flag on the main thread.
 * A first run with nothing stored reports false.
 */
package com.velnenor.home.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.home.storage.StorageManager;

/**
 * Stores the current Home and Android versions and reports whether Home was upgraded.
 */
public final class FotaUpgradeCheckTask extends AsyncTask {
    final AppUpdateChecker mAppUpdateChecker;

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean isFotaUpgrade = (Boolean) obj;
        mAppUpdateChecker.mIsAppUpdate = isFotaUpgrade.booleanValue();
    }

    public FotaUpgradeCheckTask(AppUpdateChecker fotaChecker) {
        mAppUpdateChecker = fotaChecker;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        boolean isHomeUpdate;
        boolean isAndroidUpdate;
        SharedPreferences storage = mAppUpdateChecker.mContext.getSharedPreferences("home_version_code_pref", Context.MODE_PRIVATE);
        int version = storage.getInt("home_version_code_key", -1);
        // -1 is the getInt default, so a missing value means first run and does not count as an
        // update.
        if (23330825 != version && version != -1) {
            isHomeUpdate = true;
        } else {
            isHomeUpdate = false;
        }
        int androidVersion = mAppUpdateChecker.mContext.getSharedPreferences("android_version_pref", Context.MODE_PRIVATE).getInt("android_version_key", -1);
        if (Build.VERSION.SDK_INT != androidVersion && androidVersion != -1) {
            isAndroidUpdate = true;
        } else {
            isAndroidUpdate = false;
        }
        // Writing on first run too gives the next start a baseline to compare with.
        if (isHomeUpdate || version == -1) {
            SharedPreferences.Editor editor = mAppUpdateChecker.mContext.getSharedPreferences("home_version_code_pref", Context.MODE_PRIVATE).edit();
            editor.putInt("home_version_code_key", 23330825);
            editor.apply();
        }
        if (isAndroidUpdate || androidVersion == -1) {
            // Badges are cleared only on API 26 or later when the previous level was API 25 or
            // lower, or unknown. For example, stored 25 with SDK_INT 28 clears them, but stored 26
            // does not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (androidVersion == -1 || androidVersion <= Build.VERSION_CODES.N_MR1)) {
                StorageManager.getBadgeManager(mAppUpdateChecker.mContext).mSonyBadgeManager.removeBadges();
            }
            SharedPreferences.Editor editor = mAppUpdateChecker.mContext.getSharedPreferences("android_version_pref", Context.MODE_PRIVATE).edit();
            editor.putInt("android_version_key", Build.VERSION.SDK_INT);
            editor.apply();
        }
        return Boolean.valueOf(isHomeUpdate);
    }
}
