package com.velnenor.home.search.entry;

/**
 * Entry for the card that encourages user to enable recommendations in search.
 */
public final class PersonalizeCardEntry extends SearchEntry {

    /**
     * Creates a personalize card entry.
     *
     * @param type The {@link SearchEntry.Type} of the card.
     */
    public PersonalizeCardEntry(SearchEntry.Type type) {
        // The label is fixed; the caller's type is what tells card variants apart.
        super(type, "PersonalizeCardEntry");
    }
}
