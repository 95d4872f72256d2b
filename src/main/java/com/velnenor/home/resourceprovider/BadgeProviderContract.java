package com.velnenor.home.resourceprovider;

import android.net.Uri;

/**
 * The contract of the badge table that HomeResourceProvider serves.
 */
public final class BadgeProviderContract {

    /** The URI of the badges; apps insert their badges here. */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.velnenor.home.resourceprovider/badge");

    private BadgeProviderContract() {
    }
}
