package com.velnenor.home;

import android.os.AsyncTask;

final class ExternalStoragePreferenceManager$1 extends AsyncTask<Void, Void, Void> {

    final ExternalStoragePreferenceManager manager;

    ExternalStoragePreferenceManager$1(ExternalStoragePreferenceManager manager) {
        this.manager = manager;
    }

    /**
     * Runs the full rescan off the main thread. The returned package set is discarded.
     */
    protected Void doInBackground(Void[] voids) {
        this.manager.updateAll();
        return null;
    }
}
