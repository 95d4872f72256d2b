/*
 * Binds a Google Play search row. bind stores the entry's search text in this holder. A click on
 * the row records a tracking action and hands the formatted query to the listener. bind must run
 * before a click, or the query carries an empty search text.
 */
package com.velnenor.home.search.binding

import android.annotation.TargetApi
import android.os.Build
import android.view.View
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.entry.GooglePlayEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.suggest.OnlineSuggestionsModel

class GooglePlayBinder @TargetApi(Build.VERSION_CODES.M)
constructor(itemView: View, private val listener: SearchEntryEventListener?) : SearchEntryBinder(itemView), View.OnClickListener {

    private var searchText: String = ""

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // With no listener, a click does nothing, and the tracking call is skipped too.
        listener?.let {
            OnlineSuggestionsModel.trackOnlineSearchAction("SearchGooglePlayClicked")
            listener.onOnlineEntryClick(GooglePlayEntry.formatQuery(searchText), null, 0)
        }
    }

    @Throws(java.lang.IllegalArgumentException::class)
    override fun bind(searchEntry: SearchEntry) {
        SearchEntryBinder.checkSearchEntryTypeAndThrow(searchEntry, GooglePlayEntry::class.java)
        searchText = (searchEntry as GooglePlayEntry).searchText
    }
}
