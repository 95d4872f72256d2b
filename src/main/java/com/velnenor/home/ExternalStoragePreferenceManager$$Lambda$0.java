package com.velnenor.home;

final class ExternalStoragePreferenceManager$$Lambda$0 implements Runnable {
    private final ExternalStoragePreferenceManager mManager;

    ExternalStoragePreferenceManager$$Lambda$0(ExternalStoragePreferenceManager externalStoragePreferenceManager) {
        this.mManager = externalStoragePreferenceManager;
    }

    /**
     * The cast assumes mContext is the HomeApplication instance. The full rescan runs on the
     * package handler's executor.
     */
    public final void run() {
        new ExternalStoragePreferenceManager$1(this.mManager).executeOnExecutor(((HomeApplication) this.mManager.mContext).mPackageHandler.mThreadExecutor, new Void[0]);
    }
}
