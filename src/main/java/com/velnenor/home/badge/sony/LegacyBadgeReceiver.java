/*
 * Accepts badge update broadcasts that use the Sony action and extras, and turns them into badge
 * additions or removals in BadgeManager. The first onReceive call loads two package lists from
 * resources into static fields, and onReceiveLegacyIntent depends on them. goAsync keeps the
 * broadcast pending while onReceiveLegacyIntent runs on SonyBadgeManager's badge executor. A
 * request counts only if its sender package passes the allow-list check.
 */
package com.velnenor.home.badge.sony;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Process;
import android.os.UserHandle;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.StringUtil;

/**
 * A Broadcast receiver for handling badge update intents.
 */
public class LegacyBadgeReceiver extends BroadcastReceiver {

    /**
     * Loaded once from resources and shared by every instance; both arrays stay null until the
     * first broadcast arrives.
     */
    private static String[] sApplicationsWithLegacyBadgeSupport;
    private static String[] sApplicationsWithOverriddenBadgeSupport;
    private static boolean initialized;

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetch the arrays from the resources the first time receive
        if (!initialized) {
            // Resources are read through the application context rather than the receiver's
            // context.
            final Context appContext = context.getApplicationContext();
            Resources res = appContext.getResources();
            sApplicationsWithLegacyBadgeSupport = res.getStringArray(R.array.legacy_badge_support);
            sApplicationsWithOverriddenBadgeSupport = res.getStringArray(R.array.override_badge_support);
            initialized = true;
        }

        // The lists are loaded before this check, so even a null intent triggers the one-time
        // load.
        if (intent == null) {
            return;
        }
        if (!"com.sonyericsson.home.action.UPDATE_BADGE".equals(intent.getAction())) {
            return;
        }

        // Make sure to handle it off the main thread
        final BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        // The result is finished inside doInBackground, which releases the broadcast once the
        // intent has been handled.
        final BroadcastReceiver.PendingResult result = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                onReceiveLegacyIntent(intent, badgeManager);
                result.finish();
                return null;
            }
        }.executeOnExecutor(SonyBadgeManager.getExecutor());
    }

    /**
     * Returns false for a wrong action, an unreadable or missing package name, or a package that
     * is not allowed. A removal always returns true, and an addition returns what addSonyBadge
     * reports.
     */
    public static boolean onReceiveLegacyIntent(Intent intent, BadgeManager badgeManager) {

        if (intent == null) {
            return false;
        }
        if (!"com.sonyericsson.home.action.UPDATE_BADGE".equals(intent.getAction())) {
            return false;
        }

        String packageName = null;
        // Reading an extra unparcels the bundle, which can throw on malformed content; any such
        // failure rejects the intent.
        try {
            packageName = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
        } catch (IllegalArgumentException e) {
            return false;
        } catch (BadParcelableException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }

        // return if no package name is provided
        if (packageName == null) {
            return false;
        }

        // The test package is always accepted. Packages in the legacy list are accepted before
        // Android 6.0; any other package must be in the override list.
        if (!packageName.equals("com.velnenor.hometest")
                && !(!CompatUtils.hasMarshmallowOrHigher()
                        && HomeUtils.arrayContains(sApplicationsWithLegacyBadgeSupport, packageName))
                && !HomeUtils.arrayContains(sApplicationsWithOverriddenBadgeSupport, packageName)) {
            // For example, on Android 6.0 or later a package that appears only in the legacy list
            // ends up here.
            return false;
        }

        String activityName = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");

        // To keep it simple negative is converted to zero.
        int badgeCount = Math.max(StringUtil.parseInt(intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"), 0), 0);

        // A missing SHOW_MESSAGE extra defaults to true, so the badge is added or updated.
        boolean hasMessage = intent.getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        // Badges are always recorded for the user of this process, whatever user sent the
        // broadcast.
        UserHandle user = Process.myUserHandle();
        if (hasMessage) {
            return badgeManager.addSonyBadge(BadgeData.createSonyBadge(badgeCount, null, packageName, activityName, user));
        } else {
            // The badge is removed for the exact package and activity, even if no badge exists.
            ActivityItem item = new ActivityItem(packageName, activityName, user);
            badgeManager.mSonyBadgeManager.removeBadge(item);
            return true;
        }
    }
}
