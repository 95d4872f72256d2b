package com.velnenor.home.search.entry;

import com.velnenor.home.badge.BadgeData;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents an item in any search result list in the {@link com.velnenor.home.HomeApplication}.
 */
public abstract class SearchEntry {

    /** Unique id used for stable ids in RecyclerView. */
    public final long mUniqueId;

    /**
     * The trailing numbers equal each constant's ordinal(), so inserting or reordering constants
     * shifts them.
     */
    public enum Type {
        LOCAL_HEADING, //0
        LOCAL_APP_SEARCH_RESULT, //1
        ONLINE_HEADING, //2
        FACEBOOK_PROMOTED_RESULT, //3
        ONLINE_SEARCH_RESULT, //4
        SEARCH_ON_GOOGLE_PLAY_BUTTON, //5
        SEARCH_ON_WEB_BUTTON, //6
        LOADING_INDICATOR, //7
        LOCAL_OUT_OF_BOX, //8
        RECOMMENDATIONS_CARD, //9
        PERSONALIZE_CARD_SMALL, //10
        PERSONALIZE_CARD_LARGE, //11
        ONLINE_OUT_OF_BOX, // 12
        CONTACTS_HEADING, // 13
        CONTACTS, // 14
        SMS_HEADING, // 15
        SMS; // 16
    }

    /**
     * This counter is shared by all entries in the process. incrementAndGet makes the first id 1
     * and keeps ids distinct across threads.
     */
    private static final AtomicLong sIdGenerator = new AtomicLong();

    /** Search entry type */
    public final SearchEntry.Type mType;

    /** Label of the entry */
    public String mLabel;

    /** BadgeData representing this app entry's badges. */
    public BadgeData mBadgeData;

    /**
     * A new search result entry base class.
     * @param type the type of result Local, Online or if it is a heading.
     * @param label label
     */
    public SearchEntry(SearchEntry.Type type, String label) {
        mType = type;
        mLabel = label;
        // Ids come from construction order, so two entries with identical content still get
        // different ids.
        mUniqueId = sIdGenerator.incrementAndGet();
    }

    public final String getLabel() {
        return mLabel;
    }
}
