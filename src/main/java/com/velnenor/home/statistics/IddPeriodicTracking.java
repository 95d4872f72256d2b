/*
 * Builds a settings report from the app's preference files and schedules a ReportJobService job
 * for it. iddSettingsReport reads each whitelisted SharedPreferences file in the app's
 * shared_prefs directory and turns each entry into a key/value object. It attaches the entry's
 * matching source through addSource and sends one root object to IddTracking.track. scheduleJob
 * computes a delay aligned to seven-day steps from the install time and hands the job to
 * JobScheduler with a device-idle constraint.
 */
package com.velnenor.home.statistics;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IddPeriodicTracking {


    /**
     * Report period; scheduleJob aligns each run to a multiple of it counted from the install
     * time.
     */
    private static final long IDD_REPORT_INTERVAL = TimeUnit.DAYS.toMillis(7);
    /**
     * Only preference files whose base name exactly matches one of these are reported.
     */
    private static final String[] sPreferenceWhiteList = {
            "app_search_prefs", "apptray", "home_desktop_preferences",
            "com.sonyericsson.home_preferences", "com.velnenor.home_preferences",
            "udl_activations"
    };

    public static void iddSettingsReport(Context context) {
        // Returns before touching any file while IDD is off.
        if (!IddTracking.isIddEnabled()) {
            return;
        }
        File filesDir =
                new File(context.getApplicationInfo().dataDir, "shared_prefs");
        // A missing folder or a null listing means no report is sent at all.
        if (!filesDir.exists() || !filesDir.isDirectory()) {
            return;
        }
        File[] childFiles = filesDir.listFiles();
        if (childFiles == null) {
            return;
        }
        // If no file matches, a root report with an empty settings array is still sent.
        JSONArray iddSettingListJSON = new JSONArray();
        final List<String> asList = Arrays.asList(IddPeriodicTracking.sPreferenceWhiteList);
        for (File fileChild : childFiles) {
            // Cuts the name at the last dot, so apptray.xml gives apptray.
            String prefName =
                    fileChild.getName().substring(0, fileChild.getName().lastIndexOf('.'));
            if (asList.contains(prefName)) {
                JSONArray dataJSONArray = new JSONArray();
                SharedPreferences sharedPreferences =
                        context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                @SuppressWarnings("unchecked")
                Map<String, Object> all = (Map<String, Object>) sharedPreferences.getAll();
                for (Entry<String, Object> entry : all.entrySet()) {
                    JSONObject dataJSON = new JSONObject();
                    // A JSONException drops only the current entry; the rest of the file is still
                    // reported.
                    try {
                        dataJSON.put("key", entry.getKey());
                        if (entry.getValue() instanceof String) {
                            // Only String entries with these key parts are skipped; they reappear
                            // as the source field of the setting they belong to.
                            if (entry.getKey().contains("_source") || entry.getKey().contains(
                                    "_changed_by")) {
                                // added as the source of their setting
                                continue;
                            }
                            String stringValue = (String) entry.getValue();
                            // A value longer than 128 characters is cut to 128: a 200-character
                            // value keeps its first 125 characters plus three dots.
                            if (stringValue.length() > 128) {
                                stringValue =
                                        stringValue.substring(0, 125).concat("...");
                            }
                            dataJSON.put("value", stringValue);
                        } else {
                            dataJSON.put("value", entry.getValue());
                        }
                        addSource(entry.getKey(), dataJSON, all);
                        dataJSONArray.put(dataJSON);
                    } catch (JSONException ignore) {
                        // do nothing
                    }

                }
                JSONObject iddSettingJSON = new JSONObject();
                try {
                    iddSettingJSON.put("name", prefName);
                    iddSettingJSON.put("modified", fileChild.lastModified());
                    iddSettingJSON.put("data", dataJSONArray);
                    iddSettingListJSON.put(iddSettingJSON);
                } catch (JSONException ignore) {
                    // do nothing
                }
            }
        }
        JSONObject iddSettingRootJSON = new JSONObject();
        try {
            iddSettingRootJSON.put("type", "settings");
            iddSettingRootJSON.put("status", "full");
            iddSettingRootJSON.put("settings", iddSettingListJSON);
            // IddTracking.track adds json_version and passes the object to the platform method
            // when it was found.
            IddTracking.track(iddSettingRootJSON);
        } catch (JSONException ignore) {
            // do nothing
        }
    }

    /**
     * Adds source to the settings data.
     * @param key the key to get source for
     * @param settingDataJSON the settings data {@code JSONObject}
     * @param settings the settings
     */
    private static void addSource(String key, JSONObject settingDataJSON, Map<String, ?> settings) {
        // Matching is by substring, and the first match in map iteration order wins; for key grid,
        // both grid_source and grid_changed_by qualify, and with no match no source field is
        // added.
        for (Entry<String, ?> entry : settings.entrySet()) {
            try {
                if (entry.getKey().contains(key + "_source") || entry.getKey()
                        .contains(key + "_changed_by")) {
                    settingDataJSON.put("source", entry.getValue());
                    break;
                }
            } catch (JSONException ignore) {
                // try the next entry
            }
        }
    }

    /**
     * requestedJobId is mapped through JobIdManager.getObjectId; only object id 1 gets a delay,
     * and any other id leaves startDelay at 0 and schedules nothing.
     */
    public static void scheduleJob(Context context, int requestedJobId) {
        PackageInfo packageInfo = HomeApplication.from(context).getPackageInfo();
        if (packageInfo == null) {
            return;
        }

        long interval = 0;
        long startDelay = 0;

        long reportStartTime = System.currentTimeMillis();
        int objectId = JobIdManager.getObjectId(requestedJobId);
        int objId;
        switch (objectId) {
            case 1:
                objId = 1;
                interval = IDD_REPORT_INTERVAL;
                // Example: installed 10 days ago gives 10 mod 7 = 3, so the delay is 4 days and
                // the job runs on day 14; an exact multiple gives a full 7-day delay.
                long elapsedTimeSinceFirstLaunch = reportStartTime - packageInfo.firstInstallTime;
                // delay until the next full interval counted from the install time
                startDelay = interval - (elapsedTimeSinceFirstLaunch % interval);
                break;
            default:
                objId = objectId;
                break;
        }

        // Scheduling again with the same job id replaces a pending job.
        if (startDelay > 0) {
            int jobId = JobIdManager.getJobId(3, objId);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);

            JobInfo.Builder builder = new JobInfo.Builder(jobId,
                    new ComponentName(context, ReportJobService.class));
            // The job runs no earlier than the delay and only while the device is idle, so the
            // actual run may come later.
            JobInfo jbInfo = builder.setMinimumLatency(startDelay).setRequiresDeviceIdle(true)
                    .build();
            jobScheduler.schedule(jbInfo);
        }
    }
}
