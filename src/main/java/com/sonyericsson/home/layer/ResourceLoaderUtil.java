package com.sonyericsson.home.layer;

import android.graphics.drawable.Drawable;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.resourceload.ResourceLoader;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Utility class that can be used to work with resources that is intended to be loaded by a
 * ResourceLoader. This class is ment to simplify listening for several Info's labels, icons and
 * badge messages to be loaded.
 */
public class ResourceLoaderUtil {

    /**
     * The ResourceLoader eployed by this ResourceLoaderUtil
     */
    private final ResourceLoader mResourceLoader;

    /**
     * List of registered listeners that will be notified when the infos of mWaitInfoSet
     * has resources loaded
     */
    private final LinkedList<ResourceLoaderUtilListener> mListenerList = new LinkedList<>();

    /**
     * Set of infos that this ResourceLoaderUtil is waiting on. When this set is empty
     * the listeners of mListenerList will be notified
     */
    private final Set<Info> mWaitInfoSet = new HashSet<>();

    /**
     * {@code ResourceLoaderUtil} listener used to notify listeners that resources have finished
     * loading
     */
    public interface ResourceLoaderUtilListener {

        /**
         * Notifies the listener that resources have complete loading
         */
        void onResourcesLoaded();

    }

    /**
     * Constructs a ResourceLoaderUtil with the given ResourceLoader which will be used for
     * resource loading.
     * @param resourceLoader The ResourceLoader to use to load resources
     */
    public ResourceLoaderUtil(ResourceLoader resourceLoader) {
        mResourceLoader = resourceLoader;
    }

    /**
     * The given infoList must be queued for loading by the ResourceLoader. The result listener
     * will be notified once icons, labels and badge messages for all the given infos have been
     * loaded. If the provided infoList is null or empty and no other listeners are waiting,
     * the resultListener will be notified right away.
     * @param infoList A Collection of Infos to wait for or null if no waiting should take place
     * @param resultListener The listener to notify when resources have finished loading
     */
    public void waitForResourcesLoaded(Collection<ActivityInfo> infoList,
            ResourceLoaderUtilListener resultListener) {
        // Throws if infos from an earlier wait are no longer queued in the loader, rather than
        // adding listeners whose callbacks may never arrive.
        if (!mWaitInfoSet.isEmpty()
                && !mResourceLoader.hasQueuedInfos(mWaitInfoSet)) {
            throw new IllegalStateException(
                    "Waiting for infos not queued for resource loading");
        }
        // Nothing new to wait for, but a batch is pending: this listener joins it and is notified
        // with the others.
        if ((infoList == null || infoList.isEmpty()) && !mListenerList.isEmpty()) {
            mListenerList.add(resultListener);
        } else if (infoList == null || infoList.isEmpty()) {
            // Nothing is pending, so the listener is called synchronously.
            resultListener.onResourcesLoaded();
        } else {
            // All infos are added before any callback is registered. A callback that fires during
            // registration therefore cannot empty the set early. The set also merges infos already
            // waited on by earlier calls.
            mWaitInfoSet.addAll(infoList);
            mListenerList.add(resultListener);
            for (ActivityInfo info : infoList) {
                mResourceLoader.registerCacheCallback(info, new ResourceLoader.CacheCallback() {

                    @Override
                    public void cacheCallback(Info info1, Drawable icon, CharSequence label,
                            String badgeMessage) {
                        // Removing an absent info is harmless, so repeat callbacks do nothing once
                        // the set is empty.
                        mWaitInfoSet.remove(info1);
                        if (mWaitInfoSet.isEmpty()) {
                            // Every listener waiting on any batch fires together when the last
                            // info arrives. The list is copied and cleared before notifying, so a
                            // listener may start or join another wait from here.
                            LinkedList<ResourceLoaderUtilListener> listeners =
                                    new LinkedList<>(mListenerList);
                            // Cleared so each listener is notified only once.
                            mListenerList.clear();
                            for (ResourceLoaderUtilListener listener : listeners) {
                                listener.onResourcesLoaded();
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Calls the given result listener right away if nothing is being waited for, otherwise
     * once the resources currently waited for have been loaded.
     * @param resultListener The listener to notify when resources have finished loading
     */
    public void waitForResourcesLoaded(ResourceLoaderUtilListener resultListener) {
        // Pending work is judged by listeners, not infos. An empty list means nothing is
        // outstanding.
        if (mListenerList.isEmpty()) {
            resultListener.onResourcesLoaded();
        } else {
            mListenerList.add(resultListener);
        }
    }
}
