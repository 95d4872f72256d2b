/*
 * Holds the typed text for the Google Play button entry. formatQuery inserts it unencoded, so
 * "cats" gives "search?q=cats&c=apps".
 */
package com.velnenor.home.search.entry

class GooglePlayEntry : SearchEntry(SearchEntry.Type.SEARCH_ON_GOOGLE_PLAY_BUTTON, "") {
    var searchText = ""

    companion object {
        @JvmStatic
        fun formatQuery(searchText: String): String {
            return "search?q=$searchText&c=apps"
        }
    }

}
