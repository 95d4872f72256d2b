package com.velnenor.home.search

import android.net.Uri
import android.view.View

import com.velnenor.home.search.entry.SuggestionEntry

interface SearchEntryEventListener {
    fun onOnlineEntryClick(query: String, entry: SuggestionEntry?, position: Int)

    fun onWebSearchClicked(query: String, position: Int)

    fun onLocalAppClick(position: Int, cardType: Int)

    fun onLocalAppLongClick(position: Int, view: View)

    fun onContactClicked(lookupUri: Uri, position: Int)

    fun onSmsClicked(smsUri: Uri, position: Int, fromCard: Boolean)

    /**
     * This is the only callback that carries no position.
     */
    fun onPersonalizeCardClicked(fromCard: Boolean)
}
