package com.velnenor.home.search.entry;

/**
 * A heading in the search result list.
 */
public class HeadingEntry extends SearchEntry {

    /** Subtitle about the heading */
    public final String mSubtitle;

    /** Whether the title should be shown or not */
    public boolean mShowTitle;

    /** Whether the subtitle should be shown or not */
    public boolean mShowSubtitle;

    /**
     * Creates a heading that will be placed before a certain category of search results.
     *
     * @param type The {@link SearchEntry.Type} this heading represents.
     * @param label String label to display. Null indicates no label.
     * @param showLabel Indicates if the heading title should be shown.
     * @param subtitle String subtitle to display, null indicates no subtitle.
     */
    public HeadingEntry(SearchEntry.Type type, String label, boolean showLabel, String subtitle) {
        // mShowSubtitle always starts false even when a subtitle is given, so callers must set it
        // for the subtitle to appear.
        super(type, label);
        mShowTitle = showLabel;
        mSubtitle = subtitle;
        mShowSubtitle = false;
    }
}
