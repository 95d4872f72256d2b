/*
 * Callbacks a search UI fires when entries are clicked or long-clicked: online suggestions, web
 * search, local apps by suggestion id, contacts, messages and personalization cards.
 */
package com.velnenor.home.search

import android.net.Uri
import android.view.View

import com.velnenor.home.search.entry.SuggestionEntry

interface SearchEntryEventListener {
    fun onOnlineEntryClick(query: String, entry: SuggestionEntry?, position: Int)

    fun onWebSearchClicked(query: String, position: Int)

    fun onLocalAppClick(suggestionId: Int, position: Int)

    fun onLocalAppLongClick(suggestionId: Int, view: View)

    fun onContactClicked(contactUri: Uri, position: Int)

    fun onSmsClicked(smsUri: Uri, position: Int, isGroup: Boolean)

    fun onPersonalizeCardClicked(isRecommendationsCard: Boolean)
}
