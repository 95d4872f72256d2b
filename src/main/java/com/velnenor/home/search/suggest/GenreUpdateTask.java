package com.velnenor.home.search.suggest;

import android.os.AsyncTask;

/**
 * AsyncTask class encasing the call to the Storage to update a genre.
 */
public final class GenreUpdateTask extends AsyncTask<Void, Void, Void> {

    final PopularGenreManager manager;
    final String genre;

    public GenreUpdateTask(PopularGenreManager manager, String genre) {
        this.manager = manager;
        this.genre = genre;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        // Runs on the AsyncTask worker thread, keeping the storage write off the main thread.
        manager.mStorage.updateGenre(genre);
        return null;
    }
}
