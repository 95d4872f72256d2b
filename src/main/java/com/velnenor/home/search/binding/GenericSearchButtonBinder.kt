/*
 * Binds a button row that runs the typed query either as a store search or as a web search, chosen
 * by the entry type. The click listener is attached once at construction, while the entry and the
 * query text are replaced on each bind. bind must therefore have run before a click is handled,
 * because buttonEntry is lateinit.
 */
package com.velnenor.home.search.binding

import android.annotation.TargetApi
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sonyericsson.home.R
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.entry.GenericSearchButtonEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.entry.SearchEntry.Type.SEARCH_ON_GOOGLE_PLAY_BUTTON
import com.velnenor.home.search.suggest.OnlineSuggestionsModel

/**
 * Used for the generic search buttons
 */
class GenericSearchButtonBinder @TargetApi(23) constructor(
        itemView: View,
        listener: SearchEntryEventListener?)
    : SearchEntryBinder(itemView), View.OnClickListener {
    private lateinit var buttonEntry: GenericSearchButtonEntry

    init {
        itemView.setOnClickListener(this)
    }

    private val listener: SearchEntryEventListener? = listener
    private var searchText = ""

    override fun onClick(view: View) {
        // Without a listener, clicks do nothing.
        if (listener != null) {
            // A blank query turns the click into a no-op, so no action is tracked for it.
            if (buttonEntry.searchText.isBlank()) {
                return
            }
            // The store button sends the query through formatQuery to the online entry handler;
            // every other type opens a web search with the raw text and the row's position.
            if (buttonEntry.entryType == SEARCH_ON_GOOGLE_PLAY_BUTTON) {
                OnlineSuggestionsModel.trackOnlineSearchAction("SearchGooglePlayClicked")
                listener.onOnlineEntryClick(
                        GenericSearchButtonEntry.formatQuery(searchText), null, 0)
            } else {
                OnlineSuggestionsModel.trackOnlineSearchAction("SearchOnWebClicked")
                listener.onWebSearchClicked(searchText, layoutPosition)
            }
        }
    }

    @Throws(IllegalArgumentException::class)
    override fun bind(searchEntry: SearchEntry) {
        checkSearchEntryTypeAndThrow(searchEntry, GenericSearchButtonEntry::class.java)
        buttonEntry = searchEntry as GenericSearchButtonEntry
        // Both lookups are asserted non-null, so a layout lacking these ids fails here with an
        // exception.
        val label = itemView.findViewById<TextView>(R.id.generic_search_button_label)!!
        label.text = buttonEntry.buttonText
        val icon = itemView.findViewById<ImageView>(R.id.generic_search_button_image)!!
        icon.setImageDrawable(buttonEntry.icon)
        // Cached copy of the query, used by onClick.
        searchText = buttonEntry.searchText
    }
}
