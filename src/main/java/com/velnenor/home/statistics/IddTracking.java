package com.velnenor.home.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;
import com.velnenor.home.settings.UserSettings;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds IDD event JSON for actions, launches, dismissals and responses, and hands it to the
 * platform through reflection. Every track call does nothing while IDD is disabled.
 */
public final class IddTracking {


    private static Context sApplicationContext;
    // Map key = component, value = start time
    private static ConcurrentHashMap<String, Long> sIddSessions = new ConcurrentHashMap<>();
    // True if idd should be used
    private static volatile boolean sIddEnabled;
    private static IDDEventLogger sIddEventLogger;

    /**
     * Must run before any event is tracked, because IDDEventLogger.track reads
     * sApplicationContext. The enabled flag follows the online suggestions setting through this
     * listener.
     */
    public static void init(Context context, UserSettings userSettings) {
        sApplicationContext = context.getApplicationContext();
        sIddEventLogger = new IDDEventLogger();

        userSettings.addUserSettingsListener(new UserSettings.UserSettingsListener() {
            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition transition) {
                //Implementation not required.
            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enable) {

                // Only a change from off to on schedules the weekly report. The reflection lookup
                // runs on the shared single-thread executor, off the caller's thread.
                if (!sIddEnabled && enable) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... objects) {
                            boolean iddAvailable = IDDEventLogger.isIddAvailable();
                            if (iddAvailable) {
                                // Nothing is scheduled when the platform lacks the IDD method, but
                                // the enabled flag is still set below.
                                IddPeriodicTracking.scheduleJob(sApplicationContext,
                                        JobIdManager.getJobId(3, 1));
                            }
                            return null;
                        }
                    }.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
                }

                // A volatile write, so tracking calls on other threads see the change.
                sIddEnabled = enable;
            }

            @Override
            public void onShowLabelsInStageChanged() {
                //Implementation not required.
            }

            @Override
            public void onGridSizeChanged() {
                //Implementation not required.
            }

            @Override
            public void onIconScalingChanged() {
                //Implementation not required.
            }

            @Override
            public void onIconSizeChanged() {
                //Implementation not required.
            }

            @Override
            public void onIconPackChanged() {
                //Implementation not required.
            }

            @Override
            public void onIconBackPlateChanged() {
                //Implementation not required.
            }

            @Override
            public void onHideAppTrayIconChanged(boolean hideIcon) {
                //Implementation not required.
            }

            @Override
            public void onAllowRotateChanged() {
                //Implementation not required.
            }

            @Override
            public void onAutoArrangeItemsChanged() {
                //Implementation not required.
            }

            @Override
            public void onResourcesChanged() {
                //Implementation not required.
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(
                    boolean isEnabled, boolean changedByUser) {
                //Implementation not required.
            }

            @Override
            public void onUserSettingsLoaded() {
                // Replays the loaded setting so the state is correct at startup, not only after a
                // change.
                onOnlineSuggestionsStatusChanged(UserSettings.isOnlineSuggestionsEnabled());
            }
        });
    }

    /**
     * Tracks an IDD event.
     * @see IDDEventLogger#track(JSONObject)
     * @param iddEventJSON the {@code JSONObject} representation of the IDD event
     */
    public static void track(JSONObject iddEventJSON) {
        IDDEventLogger.track(iddEventJSON);
    }

    /**
     * Call once to start track an IDD session for a component.
     * @param component current idd component
     */
    public static void startSessionForComponent(String component) {
        // Starting again for the same component replaces the start time, which begins a new
        // session.
        sIddSessions.put(component, System.currentTimeMillis());
    }

    /**
     * Call once to stop track an IDD session for a component.
     * @param component current idd component
     */
    public static void stopSessionForComponent(String component) {
        // Events after this call carry no session data for the component.
        sIddSessions.remove(component);
    }

    /**
     * Returns a session <b>startTime</b> for a component if a session exists, -1 otherwise.
     * <p>This value of the session is identical for all events during the same session.</p>
     * @param component current idd component
     * @return a session startTime for the component
     */
    public static long getSessionIdForComponent(String component) {
        // ConcurrentHashMap rejects null keys, so a null component must be answered before the
        // lookup.
        if (component == null) {
            return -1;
        }
        Long session = sIddSessions.get(component);
        if (session == null) {
            return -1;
        }

        // The start time in ms doubles as the session id.
        return session;
    }

    public static boolean isIddEnabled() {
        return sIddEnabled;
    }

    /**
     * A user action generates this call.
     *
     * @param component the component (usually package name) that generates the event
     * @param action the action the user performed
     * @param trackingTarget the item clicked,viewed,long clicked,...
     */
    public static void trackAction(String component, String action,
            TrackingTarget trackingTarget, String trackingComponent) {
        // Returning early avoids building JSON at all. IDDEventLogger.track checks the flag again.
        if (!sIddEnabled) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // first the add session data, else the action data
            addSessionIfSet(trackingComponent, json);
            json.put("type", "action");
            json.put("action", action);
            json.put("component", component);
            if (trackingTarget != null) {
                json.put("target", trackingTarget);
            }
            IddTracking.track(json);
        } catch (JSONException ex) {
            // Unlike the other track methods, a JSON failure here is reported as a non-fatal
            // exception.
            TrackingUtil.trackNonFatalException(Thread.currentThread(), ex);
        }
    }

    /**
     * User launches application, dismiss notification, launch shortcut,...
     * The component is also used as the session component.
     *
     * @param component the component (usually package name) that generates the event
     * @param input    the input which generates the event
     * @param trackingTarget the target to be launched
     */
    public static void trackLaunch(String component, TrackingInput input,
            TrackingTarget trackingTarget) {
        // The launch's own component is used for the session lookup.
        trackLaunch(component, input, trackingTarget, component);
    }

    public static void trackLaunch(String component, TrackingInput input,
            TrackingTarget trackingTarget, String trackingComponent) {
        if (!sIddEnabled) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // first tracking session else the launch
            addSessionIfSet(trackingComponent, json);
            json.put("type", "launch");
            json.put("component", component);
            if (input != null) {
                json.put("input", input);
            }
            // Putting a null value removes the key, so a null target leaves the event without
            // "target".
            json.put("target", trackingTarget);
            IddTracking.track(json);
        } catch (JSONException ex) {
            //ignore
        }
    }

    private static void addSessionIfSet(String component, JSONObject json) throws JSONException {
        long session = getSessionIdForComponent(component);
        addSessionIfSet(session, component, json);
    }

    private static void addSessionIfSet(long session, String component, JSONObject json)
            throws JSONException {
        // Both a session and a component are needed. If either is missing, the event has no
        // session fields.
        if (session != -1 && component != null) {
            // Android's JSONObject keeps insertion order, so these fields appear first when the
            // event is serialized.
            json.put("session", session);
            json.put("session_type", component);
        }
    }

    /**
     * User ignores UI element (e.g suggestion item, notification).
     *
     * @param component the component (usually package name) that generates the event
     * @param input the input containing info about the dismiss
     * @param targetItem the item that was dismissed
     * @param trackingComponent the component that tracked the session, if null no session
     * @param session the session value, if -1 no session
     */
    public static void  trackDismiss(String component, TrackingInput input,
            TrackingTarget targetItem, String trackingComponent, long session) {
        if (!sIddEnabled) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // add the given session first
            addSessionIfSet(session, trackingComponent, json);
            json.put("type", "dismiss");
            json.put("component", component);
            // A null input or target is not written to the event, since putting null removes the
            // key.
            json.put("input", input);
            json.put("target", targetItem);
            IddTracking.track(json);
        } catch (JSONException ignored) {
            //ignored
        }
    }

    /**
     * Tracks a response from a service.
     *
     * @param id the component the response is tracked for, also used for the session
     * @param replyId the service that responded
     * @param answerName the status of the response
     * @param source the value of the response
     * @param trackingComponent the target of the response, may be null
     */
    public static void trackResponse(String id, String replyId, String answerName, int source,
            TrackingTarget trackingComponent) {
        if (!sIddEnabled) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // start session tracking first
            addSessionIfSet(id, json);
            json.put("type", "response");
            json.put("component", id);
            json.put("service", replyId);
            json.put("status", answerName);
            // "value" holds the int source argument, and "status" holds answerName.
            json.put("value", source);
            if (trackingComponent != null) {
                json.put("target", trackingComponent);
            }
            IddTracking.track(json);
        } catch (JSONException ignored) {
            //ignore
        }
    }

    /**
     * Returns valid component name or throw exception.
     *
     * @param component analytics category of the item.
     * @return valid component name
     */
    public static String getTrackingComponent(String component) {
        String trackingComponent;
        // Throws IllegalArgumentException for any other name. Every mapped name except
        // "search_suggestions" maps to itself.
        switch (component) {
            case "stage":
                trackingComponent = "stage";
                break;
            case "desktop":
                trackingComponent = "desktop";
                break;
            case "search_suggestions":
                trackingComponent = "search";
                break;
            case "apptray":
                trackingComponent = "apptray";
                break;
            case "folder":
                trackingComponent = "folder";
                break;

            default:
                throw new IllegalArgumentException();
        }
        return trackingComponent;
    }

    /**
     * Replaces all characters outside the ASCII range in the JSON object.
     *
     * @param objectToClean {@code JSONObject}
     * @return the cleaned {@code JSONObject}, or the original one if the cleaned text
     * can't be parsed
     */
    public static JSONObject removeUTF8Characters(JSONObject objectToClean) {
        String str = objectToClean.toString();
        Charset charset = StandardCharsets.US_ASCII;
        // Encoding to US-ASCII replaces each character that cannot be mapped with '?', so "café"
        // becomes "caf?".
        str = charset.decode(charset.encode(str)).toString();
        try {
            // Returns a new object, so callers must use the return value.
            objectToClean = new JSONObject(str);
        } catch (JSONException ignore) {
            return objectToClean;
        }
        return objectToClean;
    }

    /**
     * Wrapper for IDD operations.
     *
     * <p>Also handles the possible absence of IDD.<b>
     * Developers should always call the methods without checking for IDD use even if will have
     * no side effect if the platform does not have IDD implemented.</b>
     * </p>
     */
    private static final class IDDEventLogger {
        /**
         * Guards the cached Method between the availability check and the calls that send events.
         */
        private static final Object sLock = new Object();
        private static Method sIddAppEventMethod;
        private IDDEventLogger() {
            // this method should never be access externally, it is the safe gatekeeper
            // for the wrapped IDD methods
        }

        /**
         * Looks up the IDD method in the platform.
         *
         * @return {@code true} if the IDD method is available
         */
        private static boolean isIddAvailable() {
            boolean foundMethod = false;
            try {
                synchronized (sLock) {
                    // Once the lookup succeeds it is not repeated. After a failure the field stays
                    // null, and the next call tries again.
                    if (sIddAppEventMethod == null) {
                        final Class iddClass = Class.forName("com.sonyericsson.idd.api.Idd");
                        sIddAppEventMethod = iddClass.getMethod("addAppDataJSON",
                                String.class, String.class, int.class, JSONObject.class);
                    }
                    if (sIddAppEventMethod != null) {
                        foundMethod = true;
                    }
                }
            } catch (ReflectiveOperationException e) {
                Log.i("IddTracking", "IDD appData method not found in platform", e);
            }
            return foundMethod;
        }


        /**
         * Wrapped IDD API method to add an IDD event.
         * <p>Method log an IDD event. Use the {@link #track(JSONObject)} to log an IDD event.</p>
         *
         * @param idddEventJSON a {@code JSONObject} containing an IDD event
         * @return {@code true} if the event was added
         * {@code false} if IDD not present on the device and the idd data was not added
         */
        /*package*/ static boolean track(JSONObject idddEventJSON) {
            if (!sIddEnabled) {
                return false;
            }
            // Strip non-ASCII characters on API levels 26 and 27
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                idddEventJSON = removeUTF8Characters(idddEventJSON);
            }
            boolean added = false;
            // Fill in package and version so we know which of the different clients that sends
            // statistics
            PackageInfo packageInfo = HomeApplication.from(
                    sApplicationContext).getPackageInfo();
            // Without package info the event is dropped and false is returned.
            if (packageInfo != null) {
                try {
                    // set json version = 12
                    idddEventJSON.put("json_version", 12);
                    synchronized (sLock) {
                        // Until isIddAvailable has succeeded the method is null, and nothing is
                        // sent even while enabled.
                        if (sIddAppEventMethod != null) {
                            // The IDD method is static, so the target is null. Any failure,
                            // including errors thrown inside IDD, is swallowed and the call
                            // returns false.
                            sIddAppEventMethod.invoke(null, packageInfo.packageName,
                                    packageInfo.versionName, packageInfo.versionCode,
                                    idddEventJSON);
                            added = true;
                        }
                    }
                } catch (Throwable ignore) {
                    // the event is not added
                }
            }
            return added;
        }
    }
}
