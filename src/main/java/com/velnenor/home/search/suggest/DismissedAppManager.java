package com.velnenor.home.search.suggest;

import com.velnenor.home.storage.Storage;

/**
 * Manage to save and retrieve dismissed apps
 */
public final class DismissedAppManager {
    /**
     * Holds the dismissed-app storage. Readers and the inserter use it directly.
     */
    final Storage mStorage;

    public DismissedAppManager(Storage storage) {
        mStorage = storage;
    }
}
