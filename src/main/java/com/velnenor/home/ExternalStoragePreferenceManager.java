/*
 * Keeps track of which installed applications live on external storage, with their labels, in both
 * an in-memory concurrent map and a private SharedPreferences file. updateAll merges the stored
 * entries with the package manager's full list, rewrites the file only when something changed,
 * then syncs the map and marks the manager initialized; update does the same for one package. Both
 * are synchronized on the singleton, so they never interleave. isOnExternalStorage reads only the
 * map, so it returns false for every package until updateAll or update has filled it.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.velnenor.home.util.PackageManagerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ExternalStoragePreferenceManager {

    /**
     * Preferences file whose keys are package names and whose values are their labels.
     */
    private static final String EXTERNAL_STORAGE_APPS_PREF = "home_external_storage_apps_pref";

    private final PackageManager mPackageManager;
    /**
     * The singleton stores only an application context, because getInstance passes
     * getApplicationContext.
     */
    @SuppressLint("StaticFieldLeak")
    private static ExternalStoragePreferenceManager sInstance;
    final Context mContext;
    /**
     * Becomes true after the first updateAll. Until then removePackage deletes the stored key even
     * when the map lacks it, since the map has not yet been loaded from the file.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * Map with package name -> Label as key and value respectively for all applications residing on external storage.
     */
    public final ConcurrentHashMap<String,String> mExternalStoragePackageMap;

    private ExternalStoragePreferenceManager(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mExternalStoragePackageMap = new ConcurrentHashMap<>();
    }

    /**
     * Only the first caller's context is used; later calls ignore their argument.
     */
    public static synchronized ExternalStoragePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExternalStoragePreferenceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Threaded */
    public final synchronized Set<String> updateAll() {
        SharedPreferences prefs = getContext().getSharedPreferences(EXTERNAL_STORAGE_APPS_PREF,
                Context.MODE_PRIVATE);
        Map<String, String> nextInstalledPackagesMap = new HashMap<>();
        boolean hasChanged = false;
        // Seeding from the file means a stored package that getInstalledApplications no longer
        // lists is kept here, neither removed nor relabeled.
        for (Map.Entry<String, ?> app : prefs.getAll().entrySet()) {
            if (app.getValue() instanceof String) {
                nextInstalledPackagesMap.put(app.getKey(), (String) app.getValue());
            } else {
                // A stored value that is not a String becomes an empty label and forces a rewrite,
                // so the file ends up holding only strings.
                nextInstalledPackagesMap.put(app.getKey(), "");
                hasChanged = true;
            }
        }
        List<ApplicationInfo> appsInfo = mPackageManager.getInstalledApplications(
                PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
        for (ApplicationInfo appInfo : appsInfo) {
            boolean nextIsOnExtStorage = (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            if (nextIsOnExtStorage) {
                String applabel = PackageManagerUtils.loadLabel(appInfo, mPackageManager);
                String applabelPrev = nextInstalledPackagesMap.put(appInfo.packageName, applabel);
                // Example: stored "Maps" and loaded "Maps" is no change, while loaded "Maps Pro"
                // or a package with no stored entry marks a change.
                if (applabelPrev == null || !applabelPrev.equals(applabel)) {
                    hasChanged = true;
                }
            } else {
                // remove returns null when the package was not stored, so only a real removal
                // counts as a change.
                hasChanged |= (nextInstalledPackagesMap.remove(appInfo.packageName) != null);
            }
        }

        if (hasChanged) {
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing before rewriting drops keys that are no longer in the new map; apply writes
            // asynchronously.
            editor.clear();
            for (Map.Entry<String, String> newApp : nextInstalledPackagesMap.entrySet()) {
                editor.putString(newApp.getKey(), newApp.getValue());
            }
            editor.apply();
        }
        // Updates the shared map in place: putAll adds or relabels, then retainAll drops keys
        // missing from the new set, so readers may briefly see the union of old and new keys.
        mExternalStoragePackageMap.putAll(nextInstalledPackagesMap);
        mExternalStoragePackageMap.keySet().retainAll(nextInstalledPackagesMap.keySet());
        mIsInitialized.set(true);

        // Returns the local map's key set, not the live shared map.
        return nextInstalledPackagesMap.keySet();
    }

    /** Threaded */
    public final synchronized void update(String packageName) {
        PackageInfo pInfo;
        try {
            pInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is treated as no longer on external storage.
            removePackage(packageName);
            return;
        }

        boolean nextIsOnExtStorage =
                (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        if (nextIsOnExtStorage) {
            String label = PackageManagerUtils.loadLabel(pInfo.applicationInfo, mPackageManager);
            String applabelPrev = mExternalStoragePackageMap.put(packageName, label);
            // Writes only when the label is new or different; commit writes synchronously, unlike
            // the apply in updateAll.
            if (applabelPrev == null || !applabelPrev.equals(label)) {
                Context context = getContext();
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        EXTERNAL_STORAGE_APPS_PREF, Context.MODE_PRIVATE).edit();
                editor.putString(packageName, label);
                editor.commit();
            }
        } else {
            removePackage(packageName);
        }
    }

    public final boolean isOnExternalStorage(String packageName) {
        return mExternalStoragePackageMap.containsKey(packageName);
    }

    @SuppressLint("ApplySharedPref")
    private void removePackage(String packageName) {
        // Before initialization the key is removed from the file even if it was never in the map.
        if (mExternalStoragePackageMap.remove(packageName) != null || !mIsInitialized.get()) {
            Context context = getContext();
            SharedPreferences.Editor editor = context.getSharedPreferences(EXTERNAL_STORAGE_APPS_PREF, Context.MODE_PRIVATE).edit();
            editor.remove(packageName);
            editor.commit();
        }
    }

    private Context getContext() {
        return mContext;
    }

    static final class UpdateAllRunnable implements Runnable {
        private final ExternalStoragePreferenceManager mManager;

        UpdateAllRunnable(ExternalStoragePreferenceManager externalStoragePreferenceManager) {
            this.mManager = externalStoragePreferenceManager;
        }

        public final void run() {
            // Casts mContext, which is the application context, to HomeApplication to run the task
            // on its package handler's executor rather than the default AsyncTask executor.
            new UpdateAllTask(this.mManager).executeOnExecutor(((HomeApplication) this.mManager.mContext).mPackageHandler.mThreadExecutor, new Void[0]);
        }
    }

    private static final class UpdateAllTask extends AsyncTask<Void, Void, Void> {

        final ExternalStoragePreferenceManager mManager;

        UpdateAllTask(ExternalStoragePreferenceManager manager) {
            this.mManager = manager;
        }

        /**
         * Runs updateAll off the main thread; its returned set is discarded.
         */
        protected Void doInBackground(Void[] voids) {
            this.mManager.updateAll();
            return null;
        }
    }
}
