package com.velnenor.home.statistics;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;
import com.velnenor.home.apptray.AppTrayPreferenceManager;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings;

import java.util.Objects;

/**
 * Static front for analytics sent through the tag manager helper. Events are only queued while
 * tracking is enabled, and they are pushed from one background thread so callers never wait on the
 * library.
 */
public final class GaTracking {

    private static Handler sBgHandler;
    private static String sScreen;

    private static boolean sInitialized;
    private static boolean sTrackingEnabled;
    private static boolean sAppRecommendationsFeatureDisabled;

    private static Context sApplicationContext;
    @SuppressLint("StaticFieldLeak")
    private static HomeGaGtmSubscriber sGaGtmSubscriber;

    /**
     * A value of -1 means not loaded yet or not available from the container. The getters retry
     * the lookup for as long as the value stays -1.
     */
    private static long sSampleRateKeyboardNavigation = -1;
    private static long sSampleRateAppStart = -1;
    private static long sSampleRateSearchAppStart = -1;

    public static boolean isAppRecommendationsFeatureDisabled() {
        return sAppRecommendationsFeatureDisabled;
    }

    /**
     * Reads the rate from the container on first use. Every container update refreshes all three
     * rates at once. Returns -1 while there is no container or the value is zero.
     */
    public static long getSampleRateKeyboardNavigation() {
        if (sSampleRateKeyboardNavigation == -1) {
            sSampleRateKeyboardNavigation = getLongValue("KeyboardNavigationSampleRate");
        }
        return sSampleRateKeyboardNavigation;
    }

    public static long getSampleRateAppStart() {
        if (sSampleRateAppStart == -1) {
            sSampleRateAppStart = getLongValue("AppStartSampleRate");
        }
        return sSampleRateAppStart;
    }

    public static long getSampleRateSearchAppStart() {
        if (sSampleRateSearchAppStart == -1) {
            sSampleRateSearchAppStart = getLongValue("SearchAppStartSampleRate");
        }
        return sSampleRateSearchAppStart;
    }

    /**
     * Used to send a custom event.
     *
     * @param category a String for categorization.
     * @param action Supply a String that identifies the type of the event.
     * @param label Provides additional information to the event to help categorize the event
     *              further.
     * @param value the event value.
     */
    public static synchronized void sendEvent(
            String category, String action, String label, long value) {
        // Only the Runnable is built here. The push runs on the tracking thread, in the order the
        // events were posted.
        if (sTrackingEnabled) {
            sBgHandler.post(new SendEvent(category, action, label, value));
        }
    }

    /**
     * Get a long value from the container.
     *
     * @param key the container key.
     * @return the value, or -1 if there is no container or the value is 0.
     */
    private static long getLongValue(String key) {
        Container container = getContainer();
        long l = -1;
        if (container != null) {
            l = container.getLong(key);
            // A zero is folded into -1 so callers see a single "unset" value. This also keeps the
            // interval in scheduleJob from ever being 0 when it is used as a divisor.
            if (l == 0) {
                l = -1;
            }
        }
        return l;
    }

    /**
     * Get container
     *
     * @return container, or null if there is no container holder
     */
    private static Container getContainer() {
        ContainerHolder containerHolder = GaGtmUtils.getInstance().getContainerHolder();
        if (containerHolder != null) {
            return containerHolder.getContainer();
        }
        return null;
    }

    /**
     * Used to set the screen on analytics.
     *
     * @param screen A string that identifies the screen. (This must be a non-null string.)
     */
    public static synchronized void setScreen(String screen) {
        // Repeated calls for the same screen are dropped, so only screen transitions are reported.
        // With tracking enabled, a null screen throws NullPointerException.
        if (sTrackingEnabled && !screen.equals(sScreen)) {
            sScreen = screen;
            sBgHandler.post(new SetScreen(screen));
        }
    }

    /**
     * Returns a label of the item that is suitable to use for reporting purposes.
     * For folders the folder name is used, otherwise the package name followed by the
     * class name when it is known.
     * @param item the item to get name for
     * @return a label of the item suitable for reporting
     */
    public static String getTrackingName(Item item) {
        // Items without a package name get an empty label, and that includes folders.
        if (item == null || item.getPackageName() == null) {
            return "";
        }
        String name;
        if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            name = "Folder: " + folderItem.mName;
        } else {
            // For example, an activity component in its own package gives "pkg/.MainActivity".
            // Widgets without an intent fall back to their class name, and other items get only
            // the package.
            StringBuilder builder = new StringBuilder(item.getPackageName());
            if (item.getIntent() != null && item.getIntent().getComponent() != null) {
                builder.append('/');
                builder.append(item.getIntent().getComponent().getShortClassName());
            } else if (item instanceof WidgetItem) {
                builder.append('/');
                builder.append(item.getClassName());
            } else if (item instanceof AdvWidgetItem) {
                builder.append('/');
                builder.append(item.getClassName());
            }
            name = builder.toString();
        }
        return name;
    }

    /**
     * Returns a valid tracking category from passed String.
     * @param category the String to use
     * @return the tracking category
     * @throws IllegalArgumentException if parameter is not a valid category
     */
    public static String getTrackingCategory(String category) {
        String trackingCategory;
        // Unknown categories throw IllegalArgumentException rather than being reported under a
        // name with no mapping.
        switch (category) {
            case "desktop":
                trackingCategory = "ClassicMode_Desktop";
                break;

            case "stage":
                trackingCategory = "ClassicMode_Stage";
                break;

            case "apptray":
                trackingCategory = "Apptray";
                break;

            case "search_suggestions":
                trackingCategory = "Search";
                break;

            default:
                throw new IllegalArgumentException();
        }
        return trackingCategory;
    }

    /**
     * Enables/disables Google Analytics and Google Tag Manager.
     *
     * @param enable whether to enable or disable
     */
    public static synchronized void setTrackingEnabled(boolean enable) {
        // The helper is initialized only on the first enable. Later disable and enable calls only
        // flip the flag, so the container and its listener stay in place.
        if (enable && !sInitialized) {
            Context context = sApplicationContext;
            GaGtmExceptionParser.enableExceptionParsing(context);
            GaGtmUtils.getInstance().init(
                    context, "GTM-XXXXXX",
                    isLoaded -> {
                        // Runs once the container load attempt has finished, whether it succeeded
                        // or failed.
                        if (!isLoaded) {
                            Log.w("GaTracking", "Failure loading GTM container!");
                        } else {
                            ContainerHolder containerHolder =
                                    GaGtmUtils.getInstance().getContainerHolder();
                            if (containerHolder != null) {
                                // handles the case where we have a container already available
                                handleContainerUpdate(context, containerHolder);
                                // Future container updates
                                containerHolder.setContainerAvailableListener(
                                        h -> handleContainerUpdate(context, h));
                            }
                        }
                    });
            // Set whether or not the container loads, so enabling again never retries a failed
            // load.
            sInitialized = true;
        }
        sTrackingEnabled = enable;
    }

    public static boolean isTrackingEnabled() {
        return sTrackingEnabled;
    }

    /**
     * Must run before the other methods here. setTrackingEnabled reads sApplicationContext, and
     * sendEvent and setScreen post to sBgHandler.
     */
    public static void init(Context context) {
        sApplicationContext = context.getApplicationContext();
        HandlerThread analyticsThread = new HandlerThread("TrackingThread",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        analyticsThread.start();
        // getLooper waits until the thread has prepared its looper. It returns null only if the
        // thread has already ended.
        Looper looper = analyticsThread.getLooper();
        if (looper != null) {
            sBgHandler = new Handler(looper);
        }
        // Held in a static field so the settings observer stays referenced and keeps toggling
        // tracking.
        sGaGtmSubscriber = new HomeGaGtmSubscriber(sApplicationContext);
        // The system setting counts as enabled only when it reads exactly 1.
        setTrackingEnabled(GaGtmSystemSetting.readSomcGaSetting(context) == 1);
    }

    private static void handleContainerUpdate(Context context, ContainerHolder containerHolder) {
        // Updates that carry no container are ignored. Otherwise the periodic report is
        // rescheduled and the sample rates and feature flag are reloaded, so new container values
        // apply without a restart.
        if (containerHolder.getContainer() != null) {
            scheduleJob(context);
            sSampleRateKeyboardNavigation =
                    getLongValue("KeyboardNavigationSampleRate");
            sSampleRateAppStart = getLongValue("AppStartSampleRate");
            sSampleRateSearchAppStart = getLongValue("SearchAppStartSampleRate");
            Container container = getContainer();
            sAppRecommendationsFeatureDisabled =
                    container != null && container.getBoolean("AppRecommendationsFeatureDisabled");
            OnlineSuggestionsModel.updateFeatureEnabledState(context);
        }
    }

    /**
     * Pushes one periodic event onto the GtmClient queue.
     * <p>Please see {@link GaGtmUtils} for further information about GTM.</p>
     * @param category first part of the event action.
     * @param action second part of the event action.
     * @param label value sent as the event label.
     */
    private static void pushPeriodicEvent(String category, String action,
                                          Object label) {
        // For example, category "key" with action "src" and label 5 becomes action "key_src" with
        // label "5". A null label is sent as "null", and the value is always 0.
        GaGtmUtils.getInstance().pushEvent(
                "PeriodicEvent", category + "_" + action, Objects.toString(label), 0);
    }

    /**
     * Reports the user settings and the app tray sort mode as periodic events.
     *
     * @param context a context to find settings.
     */
    public static void analyticsReportGA(Context context) {
        // get setting and source
        for (UserSettings.Setting setting : UserSettings.Setting.values()) {
            String key = setting.mTrackingLabel;
            // Settings without a tracking label are not reported.
            if (!TextUtils.isEmpty(key)) {
                UserSettings.Source source = UserSettings.readSource(context, setting);
                Object value = UserSettings.readValue(context, setting);
                GaTracking.pushPeriodicEvent(key, source.mLabel, value);
            }
        }

        String changedBySync = AppTrayPreferenceManager.readSortOrderChangedBySync(context);
        pushPeriodicEvent("AppTraySortMode", changedBySync,
                AppTrayPreferenceManager.readSortOrderSync(context).name());
    }

    /**
     * Schedules the next periodic report on interval boundaries counted from the install time.
     * Returns the delay in ms. The result is 0 with no package info or before initialization, and
     * -1 when the container has no interval; in all of these cases no job is scheduled.
     */
    public static long scheduleJob(Context context) {
        PackageInfo packageInfo = HomeApplication.from(context).getPackageInfo();
        if (packageInfo == null) {
            return 0;
        }

        long interval = 0;
        long startDelay = 0;

        long reportStartTime = System.currentTimeMillis();
        if (sInitialized) {
            interval = GaTracking.getLongValue("home-periodicEventsInterval");
            // For example, with an interval of 7 days and an install 10 days ago, elapsed %
            // interval is 3 days, so the delay is 4 days.
            long elapsedTimeSinceFirstLaunch = reportStartTime - packageInfo.firstInstallTime;
            // delay until the next full interval counted from the install time
            startDelay = interval - (elapsedTimeSinceFirstLaunch % interval);
        }

        if (startDelay > 0) {
            // The job id is the same on every call, so scheduling replaces any pending report job
            // instead of adding a second one.
            int jobId = JobIdManager.getJobId(3, 3);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);

            JobInfo.Builder builder = new JobInfo.Builder(jobId,
                    new ComponentName(context, ReportJobService.class));
            // The latency is only a lower bound. The job also waits for the device to be idle.
            JobInfo jbInfo = builder.setMinimumLatency(startDelay).setRequiresDeviceIdle(true)
                    .build();
            jobScheduler.schedule(jbInfo);
        }
        return startDelay;
    }

    public static String getDesktopScreen(int levelId) {
        String screen;
        // Level ids 4 and 5 both map to the sub menu, and any other id reports as "Desktop".
        switch (levelId) {
            case 4:
                screen = "CuiSubMenu";
                break;
            case 5:
                screen = "CuiSubMenu";
                break;
            case 2:
                screen = "CuiOptions";
                break;
            case 3:
                screen = "CuiMainMenu";
                break;
            default:
                screen = "Desktop";
                break;

        }
        return screen;
    }

    /**
     * Captures the arguments when the event is posted, so the tracking thread pushes exactly what
     * the caller passed.
     */
    private static final class SendEvent implements Runnable {
        private final String mCategory;
        private final String mAction;
        private final String mLabel;
        private final long mValue;

        public SendEvent(String category, String action, String label, long value) {
            mCategory = category;
            mAction = action;
            mLabel = label;
            mValue = value;
        }

        @Override
        public void run() {
            GaGtmUtils.getInstance().pushEvent(mCategory, mAction, mLabel, mValue);
        }
    }

    private static final class SetScreen implements Runnable {
        private final String mScreen;

        public SetScreen(String screen) {
            mScreen = screen;
        }

        @Override
        public void run() {
            GaGtmUtils instance = GaGtmUtils.getInstance();
            if (GaGtmLog.isEnabled()) {
                Log.d("GaGtmHelper", "pushAppView screenName=" + mScreen);
            }
            // A screen view is pushed as an "appView" event carrying the screen name.
            instance.pushToDataLayer(DataLayer.mapOf("event", "appView",
                    "gagtm-screenName", mScreen));
        }
    }
}
