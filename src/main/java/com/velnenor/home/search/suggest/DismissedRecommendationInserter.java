/*
 * A Runnable that records one package name as a dismissed recommendation in the manager's storage;
 * the caller picks the thread it runs on.
 */
package com.velnenor.home.search.suggest;

/**
 * Inserts a dismissed recommendation
 */
public final class DismissedRecommendationInserter implements Runnable {
    private final DismissedAppManager manager;
    private final String packageName;

    public DismissedRecommendationInserter(DismissedAppManager manager, String packageName) {
        this.manager = manager;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        manager.mStorage.insertDismissedRecommendation(packageName);
    }
}
