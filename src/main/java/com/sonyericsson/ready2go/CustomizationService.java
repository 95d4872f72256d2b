/*
 * Applies a homescreen layout sent as a JSON array in an intent extra. Items are split by their
 * container field into desktop and stage lists. The work runs in a Runnable registered with the
 * desktop controller's sync-completed callbacks: it clears the desktop and the stage, then refills
 * them item by item, marking each item object with a success flag and, on failure, an error code
 * and message. The annotated array is broadcast back in a result intent with an overall success
 * flag. A parse error ends the request early with a single JSON error result.
 */
package com.sonyericsson.ready2go;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.layer.desktop.DesktopController;
import com.sonyericsson.home.layer.desktop.DesktopItem;
import com.sonyericsson.home.layer.desktop.DesktopRect;
import com.sonyericsson.home.layer.stage.StageController;
import com.sonyericsson.home.layer.stage.StageModelManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationService extends Service {

    /**
     * The first five keys name extras of the request and result intents; SUCCESS, ERROR_CODE and
     * ERROR_MESSAGE are also written as fields into each item object.
     */
    static final String API_VERSION = "version";
    static final String CONFIGURE_HOMESCREEN_RESULT = "com.dashwire.homescreen.CONFIGURE_HOMESCREEN_RESULT";
    static final String SUCCESS = "success";
    static final String ERROR_CODE = "errorCode";
    static final String ERROR_MESSAGE = "errorMessage";

    /**
     * Field names and values read from each item, for example
     * {"container":"desktop","type":"shortcut","packageName":…,"className":…,"x":0,"y":0,"cols":1,"rows":1,"screen":0}.
     */
    static final String HOMESCREEN = "homescreen";
    static final String CONTAINER = "container";
    static final String STAGE = "stage";
    static final String DESKTOP = "desktop";
    static final String SCREEN = "screen";
    static final String TYPE = "type";
    static final String WIDGET = "widget";
    static final String SHORTCUT = "shortcut";
    static final String CLASS_NAME = "className";
    static final String PACKAGE_NAME = "packageName";
    static final String TITLE = "title";
    static final String X = "x";
    static final String Y = "y";
    static final String COLS = "cols";
    static final String ROWS = "rows";

    private DesktopController mDesktopController;
    private StageController mStageController;
    private InfoGroupManager mInfoGroupManager;
    /**
     * Holds the array parsed by the latest start command; each start replaces it.
     */
    JSONArray mItemList;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String jsonString = intent.getStringExtra(HOMESCREEN);
        final String version = intent.getStringExtra(API_VERSION);
        final ArrayList<JSONObject> desktopItems = new ArrayList<>();
        final ArrayList<JSONObject> stageItems = new ArrayList<>();
        try {
            // Malformed text, or any element without a string container field, throws
            // JSONException and ends the whole request in the catch below.
            mItemList = new JSONArray(jsonString);
            int size = mItemList.length();
            for (int i = 0; i < size; i++) {
                JSONObject jo = mItemList.getJSONObject(i);
                // Matching ignores case, so "Stage" counts as stage; items with any other
                // container go into neither list and never get a success field.
                if (STAGE.equalsIgnoreCase(jo.getString(CONTAINER))) {
                    stageItems.add(jo);
                } else if (DESKTOP.equalsIgnoreCase(jo.getString(CONTAINER))) {
                    desktopItems.add(jo);
                }
            }
        } catch (JSONException e) {
            // The raw input string is echoed back because no parsed array exists.
            sendResult(false, version, jsonString, ErrorCode.JSON_ERROR, e.getMessage());
            stopSelfResult(startId);
            return START_REDELIVER_INTENT;
        }

        // Captured in a final local so the Runnable serializes the array from this start, even if
        // a later start command reassigns mItemList first.
        final JSONArray itemList = mItemList;
        HomeApplication app = (HomeApplication)getApplicationContext();
        mDesktopController = app.getDesktopController();
        mStageController = app.getStageController();
        mInfoGroupManager = app.getInfoGroupManager();
        // Nothing is customized within this call; the Runnable does the work when the desktop
        // controller invokes its sync-completed callbacks.
        mDesktopController.addOnSyncCompletedCallback(new Runnable() {
            @Override
            public void run() {
                // Both steps always run, since each result is stored before the || combines them;
                // the desktop is handled first.
                boolean desktopCustomized = customizeDesktop(desktopItems);
                boolean stageCostomized = customizeStage(stageItems);
                // Overall success is true when at least one item in either container was placed.
                // Errors for individual items appear in the serialized array, because
                // getJSONObject returned the stored objects that were annotated.
                sendResult(desktopCustomized || stageCostomized, version, itemList.toString(), 0, "");
                stopSelfResult(startId);
            }
        });

        return START_REDELIVER_INTENT;
    }

    /**
     * Returns true once any item is placed; the desktop is cleared only when at least one desktop
     * item exists, so an empty list leaves it untouched.
     */
    private boolean customizeDesktop(ArrayList<JSONObject> desktopItems) {
        boolean success = false;
        if (desktopItems != null && desktopItems.size() > 0) {
            mDesktopController.clearDesktop();
            for (JSONObject jo : desktopItems) {
                boolean added = false;
                try {
                    // A null info means createInfo rejected the item and recorded why, except for
                    // an unrecognized type, which only ends up with success=false.
                    Info info = createInfo(jo);
                    if (info != null) {
                        // A missing x, y, cols, rows or screen field throws here; the catch below
                        // handles each item on its own, so the remaining items are still
                        // processed.
                        DesktopRect rect = createRect(jo);
                        added = mDesktopController.addInfo(new DesktopItem(info, rect));
                        if (!success && added) {
                            success = true;
                        }
                        if (!added) {
                            addErrorMessage(ErrorCode.NO_ROOM, "No room for the item.",
                                    jo);
                        }
                    }
                    // Written for every item that parsed, including rejected ones.
                    jo.put(SUCCESS, added);
                } catch (JSONException e) {
                    addErrorMessage(ErrorCode.JSON_ERROR, "Json error: " + e.getMessage(), jo);
                }
            }

        }
        return success;
    }

    /**
     * Same contract as customizeDesktop. When there is no stage controller, items go into a fresh
     * offline model, which is persisted after the loop.
     */
    private boolean customizeStage(ArrayList<JSONObject> stageItems) {
        boolean success = false;
        if (stageItems != null && stageItems.size() > 0) {
            StageModelManager manager = null;
            boolean onlineMode = true;
            if (mStageController != null) {
                mStageController.clearStage();
            } else {
                onlineMode = false;
                manager = createStageModelManager();
            }

            for (JSONObject jo : stageItems) {
                try {
                    // Widgets are rejected before createInfo, so no widget is registered for the
                    // stage and the ActivityInfo cast below holds.
                    if (WIDGET.equalsIgnoreCase(jo.getString(TYPE))) {
                        // No widget supported for stage
                        addErrorMessage(ErrorCode.WIDGET_ON_STAGE, "Can't add a widget in stage",
                                jo);
                        continue;
                    }
                    boolean added = false;
                    Info info = createInfo(jo);
                    // x is the stage position. If it is missing, the exception comes after
                    // createInfo has already run and is recorded as a JSON error.
                    int position = jo.getInt(X);
                    if (info != null) {
                        if (onlineMode) {
                            // The cast holds because createInfo returns only ActivityInfo or
                            // WidgetInfo, and widgets were skipped above.
                            added = mStageController.addActivity(position, (ActivityInfo)info);
                        } else {
                            added = manager.addItem(info, position);
                        }
                        if (!success && added) {
                            success = true;
                        }
                        if (!added) {
                            addErrorMessage(ErrorCode.NO_ROOM, "No room for the item.",
                                    jo);
                        }
                    }
                    jo.put(SUCCESS, added);
                } catch (JSONException e) {
                    addErrorMessage(ErrorCode.JSON_ERROR, "Error adding item: " + e.getMessage(),
                            jo);
                }
            }

            // manager is non-null only on the offline path, where the built model is handed to the
            // asynchronous storage writer.
            if (manager != null) {
                StageController.writeToStorageAsync(getApplicationContext(), manager.getModel(), null);
            }

        }
        return success;
    }

    private StageModelManager createStageModelManager() {
        Resources res = getResources();
        // Cell sizes come from dimension resources, converted to pixels.
        int cellWidth = res.getDimensionPixelSize(R.dimen.stage_cell_width);
        int cellHeight = res.getDimensionPixelSize(R.dimen.stage_cell_height);
        return new StageModelManager(false, HomeApplication.isScreenExtraLarge(),
                cellWidth, cellHeight, mInfoGroupManager);
    }

    /**
     * className, packageName and type are all required; a missing one throws to the caller's
     * per-item catch. Returns null on rejection.
     */
    private Info createInfo(JSONObject jo) throws JSONException {
        Info info = null;
        String className = jo.getString(CLASS_NAME);
        String packageName = jo.getString(PACKAGE_NAME);
        String type = jo.getString(TYPE);
        if (SHORTCUT.equalsIgnoreCase(type)) {
            // The installed check and widget registration go through the desktop controller even
            // for stage items.
            if (mDesktopController.isPackageInstalled(className, packageName)) {
                info = new ActivityInfo(packageName, className);
            } else {
                addErrorMessage(ErrorCode.INVALID_ACTIVITY, "Activity not installed", jo);
            }
        } else if (WIDGET.equalsIgnoreCase(type)) {
            // Any exception from registration is caught and recorded as INVALID_WIDGET, so one bad
            // widget does not abort the loop.
            try {
                int widgetId = mDesktopController.registerWidget(packageName, className);
                // Argument order here is id, class, package, unlike registerWidget's package,
                // class.
                info = new WidgetInfo(widgetId, className, packageName);
            } catch (Exception e) {
                addErrorMessage(ErrorCode.INVALID_WIDGET, "Error adding widget: " + e.getMessage(),
                        jo);
            }
        }
        return info;
    }

    /**
     * Maps JSON fields to the grid: {"x":1,"y":2,"cols":2,"rows":1,"screen":0} gives col 1, row 2,
     * spanning 2×1 on pane 0.
     */
    private DesktopRect createRect(JSONObject jo) throws JSONException {
        DesktopRect rect = new DesktopRect();
        rect.col = jo.getInt(X);
        rect.row = jo.getInt(Y);
        rect.colSpan = jo.getInt(COLS);
        rect.rowSpan = jo.getInt(ROWS);
        rect.pane = jo.getInt(SCREEN);
        return rect;
    }

    /**
     * A later call overwrites an earlier code and message on the same item; a put failure is
     * swallowed so reporting never interrupts processing.
     */
    private void addErrorMessage(int code, String message, JSONObject jo) {
        try {
            jo.put(SUCCESS, false);
            jo.put(ERROR_CODE, code);
            jo.put(ERROR_MESSAGE, message);
        } catch (JSONException e) {
            // Do nothing
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws; the service is driven only by start commands.
        throw new UnsupportedOperationException();
    }

    private void sendResult(boolean success, String version, String homescreen, int errorCode,
            String message) {
        // Carries the five request-level extras under the action constant, sent as an ordinary
        // broadcast.
        Intent resultIntent = new Intent(CONFIGURE_HOMESCREEN_RESULT);
        resultIntent.putExtra(SUCCESS, success);
        resultIntent.putExtra(API_VERSION, version);
        resultIntent.putExtra(HOMESCREEN, homescreen);
        resultIntent.putExtra(ERROR_CODE, errorCode);
        resultIntent.putExtra(ERROR_MESSAGE, message);
        sendBroadcast(resultIntent);
    }

    /**
     * Values written to errorCode fields; the request-level result uses 0 when there is no error.
     */
    private static final class ErrorCode {

        public static final int JSON_ERROR = 1;

        public static final int INVALID_ACTIVITY = 2;

        public static final int INVALID_WIDGET = 3;

        public static final int NO_ROOM = 4;

        public static final int WIDGET_ON_STAGE = 5;

        /**
         * Throws so the holder cannot be instantiated, even reflectively.
         */
        private ErrorCode() {
            throw new RuntimeException("forbidden");
        }
    }

    /**
     * Broadcast receiver
     */
    public static class Ready2GoReceiver extends BroadcastReceiver {

        /**
         * Copies every extra of the received broadcast into an explicit intent, so homescreen and
         * version reach onStartCommand unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(context, CustomizationService.class);
            service.putExtras(intent);
            context.startService(service);
        }
    }
}
