package com.velnenor.home.search.entry;

/**
 * Entry for the out of box search experience of local search.
 */
public final class LocalOutOfBoxEntry extends SearchEntry {

    /**
     * Creates an entry for the local out of box search experience.
     */
    public LocalOutOfBoxEntry() {
        // The label is a fixed marker; LocalOutOfBoxBinder never shows it.
        super(SearchEntry.Type.LOCAL_OUT_OF_BOX, "LocalOutOfBoxEntry");
    }
}
