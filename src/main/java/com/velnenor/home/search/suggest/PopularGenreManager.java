package com.velnenor.home.search.suggest;

import com.velnenor.home.storage.Storage;

/**
 * Manager for keeping track of the most popular genre.
 */
public final class PopularGenreManager {

    /**
     * Package-private so GenreUpdateTask can reach the storage directly.
     */
    final Storage mStorage;

    public PopularGenreManager(Storage storage) {
        mStorage = storage;
    }
}
