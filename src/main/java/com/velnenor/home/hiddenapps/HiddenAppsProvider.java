package com.velnenor.home.hiddenapps;

import com.velnenor.home.data.ActivityItem;

import java.util.Map;

/**
 * Supplier of a list of hidden activities.
 */
public abstract class HiddenAppsProvider {

    /**
     * False until {@link #load()} has finished loading the provider's
     * data.
     */
    protected volatile boolean mLoaded = false;

    /**
     * Request that the all hidden apps supplied by this provider be loaded into memory when
     * {@link #getHiddenApps()} is called. This method must be called before
     * {@link #getHiddenApps}. This method should only called before the first use of this provider
     *
     */
    public abstract void load();

    /**
     * Should be called after loading quite early during the life cycle
     * (preferably from the main thread).
     *
     * @return a list of components that should not be shown.
     * See {@link #load()}.
     */
    public final Map<ActivityItem, String> getHiddenApps() {
        // Throws instead of returning an empty map, so a caller that skipped load() fails at once.
        if (!mLoaded) {
            throw new IllegalStateException();
        }
        return getAllHiddenApps();
    }

    /**
     * Must be implemented by all providers.
     * @return a list of components that should not be shown.
     */
    protected abstract Map<ActivityItem, String> getAllHiddenApps();

    /**
     * @return whether the provider can make runtime changes after loading.
     * See {@link #load()}.
     */
    public final boolean isMutable() {
        if (!mLoaded) {
            throw new IllegalStateException();
        }
        // Always false, whatever the subclass, because this method is final.
        return false;
    }
}
