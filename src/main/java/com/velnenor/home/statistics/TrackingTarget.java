package com.velnenor.home.statistics;

import android.content.Intent;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON wrapper containing tracking data.
 */
public final class TrackingTarget extends JSONObject{

    /**
     * Shared singletons; anything put into them is seen by every user.
     */
    public static final TrackingTarget DESKTOP = new TrackingTarget("desktop");
    public static final TrackingTarget APP_TRAY = new TrackingTarget("apptray");

    public TrackingTarget(String target) {
        super();
        try {
            put("type", "component");
            put("title", target);
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Type comes from the Item subclass, or "unknown" when none match. A shortcut's title is its
     * intent action if present.
     */
    public TrackingTarget(Item target, int suggestedIconPosition, int shortCutsPosition) {
        super();

        //type
        String type = "unknown";
        String title = null;
        if(target instanceof ActivityItem){
            type = "application";
        } else if (target instanceof ShortcutItem) {
            type = "shortcut";
            Intent intent = target.getIntent();
            if (intent != null) {
                title = intent.getAction();
            }
        } else if (target instanceof FolderItem) {
            type = "folder";
        } else if (target instanceof WidgetItem) {
            type = "widget";
        } else if (target instanceof AdvWidgetItem) {
            type = "adv_widget";
        }

        // JSONObject.put with a null value removes the key. Falling back to the class name and
        // then "" keeps "title" present. Likewise "package" is kept present below.
        if (title == null) {
            title = target.getClassName();

            if (title == null) {
                title = "";
            }
        }

        try {
            String pkg = target.getPackageName();
            if (pkg == null) {
                pkg = "";
            }

            put("type", type);
            put("title", title);
            put("package", pkg);
            put("shortcuts", suggestedIconPosition);
            put("notifications", shortCutsPosition);
        } catch (JSONException e) {
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
    }

    /**
     *
     * @param type the type of the tracking target
     * @param title the title of the target
     * @param packageName the package name of the target
     * @param service the service of the target
     * @param genre the genre of the target. May be null.
     * @param id the position of the target
     */
    public TrackingTarget(String type, String title, String packageName, String service,
            String genre,
            int id) {
        super();
        try {
            put("type", type);
            put("title", title);
            put("package", packageName);
            put("service", service);
            // Genre is left out when null. Null title, package or service also end up absent,
            // since put drops nulls.
            if (genre != null) {
                put("genre", genre);
            }
            put("position", id);
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * @param type the type of the tracking target
     * @param position the position of the target
     */
    public TrackingTarget(String type, int position) {
        super();
        try {
            put("type", type);
            put("position", position);
        } catch (JSONException e) {
            // do nothing
        }
    }

    private TrackingTarget(){
        super(); // Empty constructor used by the Builder
    }

    /**
     * Builder for TrackingTarget
     */
    public static final class Builder {
        /**
         * The built target is read from this public field. On a JSONException it keeps whatever
         * was put before the failure.
         */
        public TrackingTarget mTrackingTarget = new TrackingTarget();

        public Builder(String type, String title) {
            try {
                mTrackingTarget.put("type", type);
                mTrackingTarget.put("title", title);
            } catch (JSONException e) {
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                return;
            }
        }
    }

}
