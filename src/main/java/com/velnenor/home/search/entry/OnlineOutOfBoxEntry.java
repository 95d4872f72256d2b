package com.velnenor.home.search.entry;

/**
 * Dummy object used as a way to separate local search results from online
 * search result.
 */
public final class OnlineOutOfBoxEntry extends SearchEntry {

    /**
     * Default constructor.
     */
    public OnlineOutOfBoxEntry() {
        // It carries no item; the fixed label only marks this separator.
        super(SearchEntry.Type.ONLINE_OUT_OF_BOX, "OnlineOutOfBoxEntry");
    }
}
