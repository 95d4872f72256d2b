package com.velnenor.home.search.entry

import android.graphics.drawable.Drawable
import java.util.Locale

/**
 * Generic search entry for generic search buttons.
 */
class GenericSearchButtonEntry(buttonText: String, icon: Drawable, val entryType: SearchEntry.Type) :
    SearchEntry(entryType, "")
{

    /**
     * Formatted search text (lowercase).
     */
    var searchText = ""
      set(value) {
        // Lowercased with the device's default locale, so the same input can give different text
        // on different devices.
        field = value.lowercase(Locale.getDefault())
      }

    /**
     * Button text.
     */
    val buttonText: String

    val icon: Drawable

    init {
        this.buttonText = buttonText
        this.icon = icon
    }

    companion object {
        /**
         * Format search query for searching apps.
         */
        fun formatQuery(searchText: String): String {
            // For example, "maps" gives "search?q=maps&c=apps".
            return "search?q=" + searchText + "&c=apps"
        }
    }
}
