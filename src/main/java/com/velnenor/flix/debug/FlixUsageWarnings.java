/*
 * Collects usage warnings for the Flix component library and delivers them according to static
 * penalty flags: rate-limited log output with a partial stack trace, rate-limited yellow toasts,
 * or a thrown RuntimeException. Nested classes group warnings by area, and each holds WarningType
 * instances whose isAllowed() is checked before a warning is raised, which consumes any one-shot
 * allowance. Raised warnings go through usageWarn, forceWarn or usageWarnCaller into warn(), which
 * returns at once unless FlixConfiguration.isDebugEnabled() is true. Most warnings append
 * getAncestryTree() so the log shows where in the component hierarchy the problem occurred.
 */
package com.velnenor.flix.debug;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.TouchEvent;

import java.lang.ref.WeakReference;

public final class FlixUsageWarnings {

    /**
     * When false, allowOnce() counts nothing and every WarningType.isAllowed() returns true, so
     * the check methods below return before warning; warn() itself does not read this flag.
     */
    public static boolean sEnabled = true;

    /**
     * Held weakly so that a stored activity context can still be collected; usageToast() silently
     * does nothing once the reference is cleared or was never set.
     */
    static WeakReference<Context> sWeakContext;

    /**
     * When true, warn() throws after any logging and toasting, whether or not the interval let
     * those through.
     */
    static boolean sPenaltyDeath = false;
    static boolean sPenaltyLog = true;
    /**
     * Minimum gap in uptime milliseconds between two logged warnings; forceWarn() bypasses it.
     */
    static int sPenaltyLogInterval = 4000;

    /**
     * Starts far negative so the first comparison time > last + interval is true; halving
     * Long.MIN_VALUE keeps that sum well away from the long range limits.
     */
    static long sPenaltyLogLastTime = Long.MIN_VALUE / 2;
    static boolean sPenaltyToast = false;
    static int sPenaltyToastInterval = 4000;
    static long sPenaltyToastLastTime = Long.MIN_VALUE / 2;
    static boolean sShowAncestors = true;
    /**
     * Number of stack frames logged after the first reported frame; a negative value logs the
     * whole remaining trace.
     */
    static int sStackTraceLength = 12;

    /**
     * Enable warnings with a toast warning. The display of the toast will be
     * limited to one every 4th second, so it will not have a high impact on
     * performance.
     *
     * @param context A context which will be used for displaying the toast.
     *                For best results, use an activity context.
     */
    public static void setPenaltyToast(Context context) {
        sPenaltyToast = true;
        // The interval is reset to 4000 ms on every call, overriding any earlier value.
        sPenaltyToastInterval = 4000;
        // The context is only recorded while debugging is enabled; otherwise any previously stored
        // reference is left as it was. Passing null clears it.
        if (FlixConfiguration.isDebugEnabled()) {
            sWeakContext = context != null ? new WeakReference<>(context) : null;
        }
    }

    /**
     * Log a warning using {@link #usageWarn(String)},
     * and formatting with String.format()
     *
     * @param message Warning message to display.
     * @param a       If included, string will be formatted with String.format().
     */
    public static void usageWarn(String message, Object... a) {
        // The message is always run through String.format, so a literal '%' in it must be written
        // as "%%".
        warn(0, String.format(message, a), false);
    }

    /**
     * Display or log a warning of the usage of Flix or calling itself. Warnings
     * may include problems that should be avoided, events that should be known
     * of, or general suggestions of what to do or what to think of. The warning
     * will be displayed using the current configuration (e.g. as log,
     * exception, Toast). The calling method will be included in the warning
     * message.
     *
     * @param message Warning message to display.
     */
    public static void usageWarn(String message) {
        warn(0, message, false);
    }

    /**
     * Same as {@link #usageWarn(String, Object...)}, but the log output is
     * not limited by the log interval.
     */
    static void forceWarn(String message, Object... a) {
        warn(0, String.format(message, a), true);
    }

    /**
     * stackLevel only shifts where the logged trace starts; the reported method name is always
     * taken from elems[2]. Frame 0 is warn() itself and frame 1 is usageWarn, forceWarn or
     * usageWarnCaller, so elems[2] is the method that raised the warning.
     */
    private static void warn(int stackLevel, String message, boolean force) {
        if (!FlixConfiguration.isDebugEnabled()) {
            return;
        }

        // Find the "show warning" caller class and method
        int firstFrame = stackLevel + 3;
        StackTraceElement[] elems = new Throwable().getStackTrace();
        // With stackLevel 0, firstFrame is 3, which skips warn, the usageWarn variant and the
        // check method, so the trace begins at the code that called the check.
        String shortClassName = elems[2].getClassName();

        // Shortens the name, e.g. "com.velnenor.flix.debug.FlixUsageWarnings$ComponentWarnings"
        // becomes "FlixUsageWarnings$ComponentWarnings", then
        // "FlixUsageWarnings.ComponentWarnings", then "ComponentWarnings". A top-level class has
        // no '.' left, so indexOf gives -1 and substring(0) keeps the whole name.
        int index = shortClassName.lastIndexOf('.');
        if (index != -1)
            shortClassName = shortClassName.substring(index + 1);
        shortClassName = shortClassName.replace('$', '.');
        shortClassName = shortClassName.substring(shortClassName.indexOf('.') + 1);
        String methodName = shortClassName + "." + elems[2].getMethodName() + "()";

        // Uptime is monotonic, so the rate limits are not disturbed by wall-clock changes.
        long time = SystemClock.uptimeMillis();

        // Example with a 4000 ms interval and the last log at 10000: a warning at 13000 is not
        // logged, while one at 14001 is. force skips only the interval check, not the sPenaltyLog
        // flag.
        if (sPenaltyLog && (force || time > sPenaltyLogLastTime + sPenaltyLogInterval)) {
            // Show log message
            usageLog("Flix warning: " + methodName, message);

            // Also show stack trace
            int end = sStackTraceLength < 0 ? elems.length
                    : Math.min(sStackTraceLength + firstFrame, elems.length);
            for (int i = firstFrame; i < end; i++) {
                Logx.Short.w("     at " + elems[i].toString());
            }
            // The empty warning line separates consecutive warnings in the log.
            Logx.Short.w();
            // The timestamp moves only when something was logged, so suppressed warnings do not
            // extend the quiet period.
            sPenaltyLogLastTime = time;
        }

        // Toasts are rate-limited separately from the log, and they show only the short title
        // naming the method, not the full message.
        if (sPenaltyToast) {
            if (time > sPenaltyToastLastTime + sPenaltyToastInterval) {
                usageToast("Flix warning: " + methodName);
                sPenaltyToastLastTime = time;
            }
        }

        // Reached on every warning while debugging is enabled, so with this penalty on, even
        // rate-limited warnings throw.
        if (sPenaltyDeath) {
            throw new RuntimeException("Flix warning: " + methodName);
        }
    }

    /**
     * Log a warning using {@link #usageLog(String, String)}, formatting with
     * String.format()
     *
     * @param title   Log title.
     * @param message Log message.
     * @param a       If included, string will be formatted with String.format().
     */
    public static void usageLog(String title, String message, Object... a) {
        // Formats first and then delegates; unlike usageWarn it adds no caller name or stack trace
        // and ignores both the debug flag and the rate limit.
        usageLog(title, String.format(message, a));
    }

    /**
     * Log a warning. The log will be indented.
     *
     * @param title   Log title.
     * @param message Log message.
     */
    private static void usageLog(String title, String message) {
        // Every line of the message is indented by four spaces, e.g. "a\nb" becomes "    a\n
        // b".
        String indentedLine = "    " + message.replace("\n", "\n    ");
        Logx.Short.w(title + "\n"
                + indentedLine);
    }

    /**
     * Show a warning using {@link #usageToast(String)}, formatting with
     * String.format()
     *
     * @param message Warning toast message.
     * @param a       If included, string will be formatted with String.format().
     */
    public static void usageToast(String message, Object... a) {
        usageToast(String.format(message, a));
    }

    /**
     * Display a toast with a warning, if a context is available.
     *
     * @param message Warning toast message.
     */
    private static void usageToast(final String message) {
        // Resolved on the calling thread and captured as a final local, so the posted Runnable
        // uses the same context.
        final Context context = sWeakContext != null ? sWeakContext.get() : null;

        if (context == null) {
            return;
        }

        // Toasts are created on the main thread. Any other thread, including one without a looper
        // where myLooper() returns null, posts the work to the main looper instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast(context, message);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, message);
                }
            });

        }

    }

    /**
     * Actually show the toast on the UI thread.
     *
     * @param context Context to show toast on.
     * @param message Warning toast message.
     */
    private static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Recolors the toast's standard message TextView yellow before showing it.
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.YELLOW);
        toast.show();
    }

    /**
     * Build up a string with the component's ancestry, placed below the given
     * component. Useful for getting a hint of where in the scene hierarchy that
     * problems occur.
     */
    public static String getAncestryTree(Component component) {
        // With ancestry disabled, only the component's own line is returned.
        if (!sShowAncestors) {
            return "Component: " + component + "\n";
        }
        // Each getParent() call is preceded by one IllegalAccess allowance, so an access check
        // made during that call can consume it. An allowance left unconsumed stays pending for a
        // later IllegalAccess check.
        ComponentWarnings.IllegalAccess.allowOnce();
        // Counts the ancestors. For a component with parent P and grandparent G, where G has no
        // parent, depth ends at 2.
        int depth = 0;
        Component c = component.getParent();
        while (c != null) {
            depth++;
            ComponentWarnings.IllegalAccess.allowOnce();
            c = c.getParent();
        }
        // The initial capacity of 2048 characters avoids regrowth for typical hierarchies.
        StringBuilder builder = new StringBuilder(2048);
        builder.append("Thread:     ").append(Thread.currentThread().getName()).append('\n');
        builder.append("Component:  ").append(component).append('\n');
        int i = 0;
        c = component;
        // The walk starts at the component itself and runs depth times, adding two spaces per
        // level. With depth 2 it prints the component indented by two spaces and P indented by
        // four.
        while (i < depth && c != null) {
            for (int j = 0; j < i; j++) {
                builder.append("  ");
            }
            builder.append("  ").append(c).append('\n');
            ComponentWarnings.IllegalAccess.allowOnce();
            c = c.getParent();
            i++;
        }
        return builder.toString();
    }

    /**
     * Class which handles turning warnings on/off for a specific type of
     * warnings.
     */
    public static class WarningType {
        /**
         * Count of pending one-shot allowances; allowOnce() adds one and isAllowed() spends one.
         */
        int allowed;
        /**
         * The warning is allowed from now on and until cleared.
         */
        public boolean allowedNow;
        /**
         * If true, the warning is completely disabled until manually enabled.
         */
        public boolean disabled;

        /**
         * Allow the current warning to not happen just for one call. This is
         * used when a smaller piece of code requires a certain condition to be
         * true. Use it when you have verified that it is ok to perform the
         * action that will cause the warning. This allowance should only be for
         * this one call. Note however that this allowance will remain until the
         * action is carried out, even if you perform other actions that would
         * otherwise cause the warning.
         */
        public final void allowOnce() {
            // While warnings are globally off, allowances are not accumulated, so none are left
            // over when they are turned back on.
            if (!sEnabled)
                return;
            allowed++;
        }

        /**
         * Returns true if the warning for this type has been allowed, either
         * precisely now, or somewhere earlier. This method will be used in the
         * check part.
         */
        final boolean isAllowed() {
            // The checks run in order. The global switch, disabled and allowedNow pass without
            // spending anything, and only otherwise is one allowance consumed. Example: after two
            // allowOnce() calls, the next two checks pass and the third returns false.
            if (!sEnabled || disabled)
                return true;
            if (allowedNow)
                return true;
            if (allowed > 0) {
                allowed--;
                return true;
            }
            return false;
        }
    }

    /**
     * Class which handles turning warnings on/off for warnings regarding
     * Resource IDs and Bitmaps.
     */
    public static final class BitmapLoadedMultipleTimes extends WarningType {
        /**
         * Resource IDs listed here never trigger the multiple-load warning. In both arrays only
         * whether a value is non-null is tested, never the value itself.
         */
        SparseArray<Object> mAllowedBitmapResIds = new SparseArray<Object>();
        /**
         * Records resource IDs already loaded once; the first load of an ID adds it here.
         */
        public SparseArray<Object> mLoadedBitmapResIds = new SparseArray<Object>();

    }

    public static final class LayoutWarnings {

        public static final WarningType UnitsNotInitialized = new WarningType();
        public static final WarningType PlaceBeforeAddingToParent = new WarningType();

        public static void placeBeforeAddingToParent(Component component) {
            // The early return spends one pending allowance; otherwise the warning always fires,
            // since this method checks no further condition.
            if (PlaceBeforeAddingToParent.isAllowed())
                return;
            FlixUsageWarnings
                    .usageWarn(
                            "Layout was performed on a component before adding it to another\n"
                                    + "component. This may lead to confusion. When later adding the\n"
                                    + "component to another, it will be moved based on its new parent's\n"
                                    + "position. (If the component is placed against a future sibling,\n"
                                    + "it shouldn't be any problem though.)\n"
                                    + "Any unexpected placement of components may be an effect of this.\n"
                                    + "If so, simply add the component to its designated parent before\n"
                                    + "placing it.\n" + FlixUsageWarnings.getAncestryTree(component));
        }

    }

    public static final class PerformanceWarnings {

        public static final WarningType EvictedFromBitmapCache = new WarningType();
        public static final WarningType ResourceNotClosed = new WarningType();
        public static final WarningType PotentialMemoryLeak = new WarningType();
        public static final WarningType RuntimeMemoryLeak = new WarningType();
        public static final BitmapLoadedMultipleTimes BitmapLoadedMultipleTimes = new BitmapLoadedMultipleTimes();

        public static void evictedFromBitmapCache() {
            if (EvictedFromBitmapCache.isAllowed())
                return;
        }

        /**
         * Raised through usageWarn, so it is subject to the log interval, the toast interval and
         * the death penalty.
         */
        public static void potentialMemoryLeak() {
            if (PotentialMemoryLeak.isAllowed())
                return;
            FlixUsageWarnings
                    .usageWarn("A potential memory leak was detected. Some objects could not\n"
                            + "be removed from memory when closing application. Please take a\n"
                            + "HPROF memory dump, and determine what is keeping them alive.\n"
                            + "(In MAT: In histogram, search for <classname> from leaked objects\n"
                            + "Choose \"Merge Shortest Path to GC Roots\")\n"
                            + "The application process will be kept alive for 60 seconds. Please\n"
                            + "take the memory dump during that time.");
        }

        /**
         * Shares the PotentialMemoryLeak type, so one allowance is spent by whichever of the two
         * methods runs first. time is a number of seconds. Output goes directly to usageLog and
         * usageToast, bypassing warn(), its rate limits and the debug flag; the toast still needs
         * a stored context.
         */
        public static void potentialMemoryLeakEnded(int time) {
            if (PotentialMemoryLeak.isAllowed())
                return;
            FlixUsageWarnings
                    .usageLog(
                            "Potential memory leak ended",
                            "A previous potential memory leak ended after %d seconds. It was\n"
                                    + "a temporary memory leak and the memory has been reclaimed.\n",
                            time);
            FlixUsageWarnings.usageToast("Potential memory leak ended after %d secs", time);
        }

        public static void bitmapLoadedMultipleTimes(Component component, int resId) {
            // One allowance is spent before the ID lookups, and nothing is recorded while the
            // check passes. When sEnabled is false, no load is recorded at all.
            if (BitmapLoadedMultipleTimes.isAllowed())
                return;
            boolean skipWarning;
            // Decision order: an explicitly allowed ID is skipped, an ID already seen is warned
            // about, and an unseen ID is recorded and skipped. Example: the first load of an ID is
            // stored silently and its second load warns.
            if (BitmapLoadedMultipleTimes.mAllowedBitmapResIds.get(resId) != null) {
                skipWarning = true;
            } else {
                if (BitmapLoadedMultipleTimes.mLoadedBitmapResIds.get(resId) != null) {
                    skipWarning = false;
                } else {
                    // First load of this resId: remember it, and warn on later loads
                    BitmapLoadedMultipleTimes.mLoadedBitmapResIds.put(resId,
                            BitmapLoadedMultipleTimes);
                    skipWarning = true;
                }

            }
            if (skipWarning)
                return;
            // A component without a scene has no context for resolving the name, so "Unknown" is
            // printed.
            String resName = component.getScene() == null ? "Unknown"
                    : component.getScene().getContext().getResources().getResourceName(resId);

            // forceWarn is used, so repeated loads are logged even inside the log interval. The ID
            // is shown both as a name and as eight hex digits, e.g. 0x7F020001.
            forceWarn(
                    "An Image loaded the same bitmap twice using its Resource ID. The\n"
                            + "bitmap may be cached and reused by setting up a bitmap cache. Use\n"
                            + "Scene.setBitmapCache() to set it up, and\n"
                            + "Image.cacheBitmapIfAbsent() to cache the bitmap.\n"
                            + "If this bitmap isn't a performance issue, consider allowing it\n"
                            + "to load, using BitmapLoadedMultipleTimes.allowOnce() or\n"
                            + "BitmapLoadedMultipleTimes.allowResource(resourceId).\n"
                            + "Resource ID: %s (0x%08X)\n" + FlixUsageWarnings.getAncestryTree(component), resName, resId);
        }

    }

    public static final class ComponentWarnings {

        public static final WarningType IllegalValue = new WarningType();
        public static final WarningType IllegalAccess = new WarningType();
        public static final WarningType IllegalHierarchyModification = new WarningType();
        public static final WarningType NotAnAncestor = new WarningType();
        public static final WarningType UsingFindInBackgroundThread = new WarningType();
        public static final WarningType BackgroundAlphaColorZero = new WarningType();
        public static final WarningType ClippingNotSupportedIn3d = new WarningType();
        public static final WarningType ScalingChildrenNotSupportedIn3d = new WarningType();
        public static final WarningType ProjectionShouldBe3d = new WarningType();

        public static final WarningType DrawNull = new WarningType();
        public static final WarningType NotPreparedForDrawing = new WarningType();
        public static final WarningType IntegerProvidedToResourceId = new WarningType();
        public static final WarningType ViewWrappersRootNotSetup = new WarningType();
        public static final WarningType BitmapCacheNotSetUp = new WarningType();
        public static final WarningType SetSizeToFitInvalid = new WarningType();
        public static final WarningType HasNoScreenBounds = new WarningType();

        /**
         * When true, assertLegalAccess returns before consulting IllegalAccess, so no allowance is
         * spent.
         */
        static boolean sAllowIllegalAccessInternal;

        /**
         * Unlike the multi-value overloads, this one does not check thread access.
         */
        public static void assertLegalValue(Component component, float value) {
            checkLegalValue(component, value);
        }

        public static void assertLegalValues(Component component, float x, float y) {

            // The access check runs only while debugging is enabled. The values are always
            // checked, though warn() still drops the result when debugging is off.
            if (FlixConfiguration.isDebugEnabled()) {
                assertLegalAccess(component);
            }
            checkLegalValue(component, x);
            checkLegalValue(component, y);


        }

        public static void assertLegalValues(Component component, float x, float y, float z) {
            if (FlixConfiguration.isDebugEnabled()) {
                assertLegalAccess(component);
            }
            checkLegalValue(component, x);
            checkLegalValue(component, y);
            checkLegalValue(component, z);
        }

        public static void assertLegalValues(Component component, float a, float b, float c, float d) {
            if (FlixConfiguration.isDebugEnabled()) {
                assertLegalAccess(component);
            }
            checkLegalValue(component, a);
            checkLegalValue(component, b);
            checkLegalValue(component, c);
            checkLegalValue(component, d);
        }


        /**
         * At 1e7 adjacent floats are already 1 apart, so positions beyond ±1e7 lose sub-pixel
         * precision. Infinities exceed the bounds and NaN is tested separately. Because of
         * short-circuiting, an IllegalValue allowance is only spent on an out-of-range value.
         */
        private static void checkLegalValue(Component component, float value) {
            // 7 digits precision of a float
            if ((value > 1e7 || value < -1e7 || Float.isNaN(value))
                    && !IllegalValue.isAllowed())
                usageWarnCaller(
                        "A component has set an illegal value '%s'.\n"
                                + "Components may be drawn in unexpected places, or drawing could\n"
                                + "stop completely due to Canvas transforms failing, and not being\n"
                                + "able to recover.\n"
                                + FlixUsageWarnings.getAncestryTree(component), value);
        }

        public static void assertLegalAccess(Component component) {
            // An allowance is spent here even on the main thread, before the thread test decides
            // whether a warning applies at all.
            if (sAllowIllegalAccessInternal || IllegalAccess.isAllowed())
                return;
            // Detached components may be built on any thread; only a component attached to a scene
            // must be modified from the main looper's thread.
            if (component.isAddedToScene() && Looper.myLooper() != Looper.getMainLooper()) {
                usageWarnCaller(
                        "Modifying a component on a background thread is not allowed if\n"
                                + "the component is attached to scene. It will likely cause errors\n"
                                + "while rendering and traversing the scene graph.\n"
                                + FlixUsageWarnings.getAncestryTree(component));
            }
        }

        public static void assertLegalHierarchyModification(Component component) {
            if (IllegalHierarchyModification.isAllowed())
                return;


            // A background thread that modifies the hierarchy while the scene is drawing gets both
            // warnings from a single call.
            if (component.isAddedToScene()) {
                boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
                // The scene is null-checked because an attached component's scene may still be
                // absent.
                boolean isDrawing = component.getScene() != null && component.getScene().isDrawingScene();
                if (!isUiThread || isDrawing) {
                    if (!isUiThread) {
                        usageWarn("Modifying component hierarchy in background threads is not\n"
                                + "allowed, if the component is attached to scene. It will\n"
                                + "likely cause errors while rendering and traversing the scene\n"
                                + "graph.\n" + FlixUsageWarnings.getAncestryTree(component));
                    }
                    if (isDrawing) {
                        usageWarn("Modifying component hierarchy while drawing the scene is\n"
                                + "not allowed, if the component is attached to scene.\n"
                                + FlixUsageWarnings.getAncestryTree(component));
                    }
                }
            }
        }

        public static void notAnAncestor(Component component) {
            if (NotAnAncestor.isAllowed())
                return;
            // The cast makes the varargs a one-element array holding null, so "%s" is rendered as
            // "null".
            usageWarn(
                    "The given component needs to be an ancestor of this component,\n"
                            + "but it isn't. Any returned value is likely to be wrong.\n"
                            + "Not an ancestor: %s\n" + FlixUsageWarnings.getAncestryTree(component), (Object) null);
        }

        public static void usingFindInBackgroundThread(Component component) {
            if (UsingFindInBackgroundThread.isAllowed())
                return;
            // Both conditions are needed: a find on the main thread or on a detached component is
            // not warned about.
            if (component.isAddedToScene()
                    && (Looper.myLooper() != Looper.getMainLooper())) {

                usageWarn("Finding components in background threads may be dangerous.\n"
                        + "If an orientation change is made, the scene will be destroyed\n"
                        + "and no components will be found. Try finding and storing the\n"
                        + "component before entering background thread, either in a\n"
                        + "local final variable, or a member variable. Or ensure that\n"
                        + "the code can handle a null result.\n"
                        + FlixUsageWarnings.getAncestryTree(component));
            }
        }

        /**
         * The alpha itself is not tested here; only the allowance decides. The color prints as
         * eight hex digits with alpha as the top byte, e.g. 0x00FF0000 for red without alpha.
         */
        public static void backgroundColorAlphaZero(Component component, int color) {
            if (BackgroundAlphaColorZero.isAllowed())
                return;
            usageWarn(
                    "Component background color '0x%08X' was set, with zero alpha.\n"
                            + "It will not be rendered. Don't forget to include the alpha\n"
                            + "component in 0xAARRGGBB when setting a background color.\n"
                            + FlixUsageWarnings.getAncestryTree(component), color);
        }

        public static void clippingNotSupportedIn3d(Component component) {
            if (ClippingNotSupportedIn3d.isAllowed())
                return;

            usageWarn(
                    "Clipping is enabled for this component, and it's currently drawn\n"
                            + "in 3D, either because an ancestor or itself has enabled\n"
                            + "PROJECTION_3D. Clipping in 3D is not supported. But there is a\n"
                            + "workaround if an ancestor has enabled 3D projection. Set the\n"
                            + "projection of this component or its parent to PROJECTION_2D.\n"
                            + "This allows clipping to work correctly, even if we are rotated\n"
                            + "in 3D.\n" + FlixUsageWarnings.getAncestryTree(component));
        }

        public static void scalingChildrenNotSupportedIn3d(Component component) {
            if (ScalingChildrenNotSupportedIn3d.isAllowed())
                return;

            usageWarn(
                    "Scaling is enabled for this component and its children. It's\n"
                            + "currently drawn in 3D, either because an ancestor or itself has\n"
                            + "enabled PROJECTION_3D. Scaling cannot be propagated to children\n"
                            + "when 3D projection is enabled, so this component's children will\n"
                            + "not be automatically scaled with this component.\n"
                            + FlixUsageWarnings.getAncestryTree(component));

        }

        public static void projectionShouldBe3d(Component component) {
            if (ProjectionShouldBe3d.isAllowed())
                return;
            usageWarn(
                    "This component is moved or rotated in 3D (moved in Z or rotated\n"
                            + "around X or Y axes), but it is currently drawn in 2D. Set this\n"
                            + "component's or an ancestor's projection to PROJECTION_3D in order\n"
                            + "to see the effects of 3D transformations on the component.\n"
                            + FlixUsageWarnings.getAncestryTree(component));
        }

        public static void drawNull(Component component) {
            if (DrawNull.isAllowed())
                return;
            usageWarn(
                    "Component was drawn, but it's invisible because it doesn't have\n"
                            + "any data to draw (i.e. a bitmap or text was null or had no size).\n"
                            + "It is bad practice to have a component which is visible but has\n"
                            + "no data, and it may impact performance.\n"
                            + FlixUsageWarnings.getAncestryTree(component));
        }

        public static void notPreparedForDrawing(Component component) {
            if (NotPreparedForDrawing.isAllowed())
                return;
            usageWarn(
                    "Component is trying to do an operation that requires it to be\n"
                            + "prepared for drawing, but it's not. The operation may have been\n"
                            + "called on the wrong component, or the component actually needs to\n"
                            + "be prepared, using Component.prepareForDrawing().\n"
                            + FlixUsageWarnings.getAncestryTree(component));
        }

        public static void setSizeToFitInvalid(Component component) {
            if (SetSizeToFitInvalid.isAllowed()) {
                return;
            }
            // Width and height are boxed and inserted through the "%s" placeholders.
            usageWarn(
                    "A component that setSizeToFit() was called on,\n"
                            + "had an invalid size (%s x %s px). Width and height will be equal.\n"
                            + FlixUsageWarnings.getAncestryTree(component),
                    component.getWidth(),
                    component.getHeight());
        }

        public static void viewWrappersRootNotSetUp(Component component) {
            if (ViewWrappersRootNotSetup.isAllowed())
                return;
            usageWarn(
                    "A ViewWrapper was added to scene, but the ViewWrapperRoot has\n"
                            + "not been set up. This means that the View within the ViewWrapper\n"
                            + "will not get any updates or invalidates (because it's not\n"
                            + "connected to the Android view hierarchy).\n"
                            + "For static views, whose content does not change, this normally\n"
                            + "doesn't matter. But if your view needs to get updates, call\n"
                            + "FlixView.setupViewWrappers() before creating any wrappers.\n"
                            + FlixUsageWarnings.getAncestryTree(component));
        }

        public static void bitmapCacheNotSetUp(Component component) {
            if (BitmapCacheNotSetUp.isAllowed())
                return;
            usageWarn(
                    "A component tried to cache a bitmap, but the bitmap cache has not\n"
                            + "been set up. Use Scene.setBitmapCache() to set it up.\n"
                            + FlixUsageWarnings.getAncestryTree(component));
        }

    }

    public static final class SceneWarnings {

        public static final WarningType TouchEventNotConsumed = new WarningType();

        /**
         * The event is formatted with its toString(); there is no component, so no ancestry tree
         * is appended.
         */
        public static void touchEventNotConsumed(TouchEvent event) {
            if (TouchEventNotConsumed.isAllowed())
                return;
            usageWarn(
                    "Touch event was not consumed by the scene. No further events\n"
                            + "from this touch gesture will be forwarded to the scene, since\n"
                            + "the view behind will consume them. If this is desired behavior,\n"
                            + "disable this warning. If not, please make sure that one of your\n"
                            + "touchable components consumes the event, or use\n"
                            + "Scene.setConsumeTouchEvents(true).\n" + "Touch event: %s", event);
        }

    }

    public static final class PlatformWarnings {

        public static final WarningType ReflectionAccessFailed = new WarningType();
        public static final WarningType ResourceAccessFailed = new WarningType();

        /**
         * Warns with a fixed message that names neither the failed member nor a component.
         */
        public static void reflectionAccessFailed() {
            if (ReflectionAccessFailed.isAllowed())
                return;
            usageWarn(
                    "Access to a field, method or constructor using reflection\n"
                            + "failed. Perhaps the internal structure of the target class has\n"
                            + "been changed. Please investigate if something needs to be done to\n"
                            + "the affected Flix code in order to retain the same functionality\n"
                            + "as before.");
        }

    }


    /**
     * Same as {@link #usageWarn(String, Object...)}, but the logged stack
     * trace starts two callers further up.
     */
    public static void usageWarnCaller(String message, Object... a) {
        // stackLevel 2 makes warn() start the trace at frame 5, skipping this method, the check
        // method and that method's own caller. The reported method name is still elems[2], e.g.
        // "ComponentWarnings.checkLegalValue()".
        String method = String.format(message, a);
        warn(2, method, false);
    }
}
