package com.velnenor.home.search.entry;

/**
 * Pseudo entry item for loading indication.
 */
public final class LoadingEntry extends SearchEntry {

    /** Creates an entry representing a loading indicator */
    public LoadingEntry() {
        // The label is empty because the loading binder shows no text.
        super(SearchEntry.Type.LOADING_INDICATOR, "");
    }
}
