package com.velnenor.gagtmhelper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

/**
 * Holds the Google Tag Manager container and data layer of the app, and pushes events and values
 * to that data layer, where Tag Manager tags send them on to Google Analytics.
 */
public final class GaGtmUtils {

    private static GaGtmUtils sInstance;

    private ContainerHolder mContainerHolder;

    private DataLayer mDataLayer;

    /**
     * Told when the container load has finished.
     */
    public interface ContainerLoadedCallback {
        /**
         * @param isLoaded true if a container is available.
         */
        void onContainerLoaded(boolean isLoaded);
    }

    private GaGtmUtils() {
    }

    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    /**
     * Loads the Tag Manager container and calls back when that is done.
     *
     * @param containerId the container id, such as "GTM-XXXXXX".
     */
    public synchronized void init(Context context, String containerId,
            ContainerLoadedCallback callback) {
        TagManager tagManager = TagManager.getInstance(context);
        mDataLayer = tagManager.getDataLayer();
        mContainerHolder = tagManager.loadContainer(containerId);
        if (callback != null) {
            callback.onContainerLoaded(mContainerHolder != null);
        }
    }

    /**
     * @return the container holder, or null before init.
     */
    public synchronized ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Pushes an analytics event to the data layer.
     */
    public void pushEvent(String category, String action, String label, long value) {
        if (GaGtmLog.isEnabled()) {
            Log.d("GaGtmHelper", "pushEvent category=" + category + " action=" + action
                    + " label=" + label + " value=" + value);
        }
        pushToDataLayer(DataLayer.mapOf("event", "gagtm-event", "gagtm-eventCategory", category,
                "gagtm-eventAction", action, "gagtm-eventLabel", label, "gagtm-eventValue", value));
    }

    /**
     * Pushes values to the data layer; nothing is pushed before init.
     */
    public synchronized void pushToDataLayer(Map<String, Object> values) {
        if (mDataLayer != null) {
            mDataLayer.push(values);
        }
    }
}
