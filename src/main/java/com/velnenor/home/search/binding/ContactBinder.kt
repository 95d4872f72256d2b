/*
 * Binds a contact search entry into an icon-and-label row, drawing the contact's bitmap as a
 * circle, and reports clicks to the event listener with the contact URI and the row position. bind
 * must run before any click, since contactUri is lateinit and the click listener is only attached
 * in bind.
 */
package com.velnenor.home.search.binding

import android.net.Uri
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.view.View

import com.velnenor.home.resources.ResourceUtils
import com.velnenor.home.search.IconLabelSearchItemView
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.entry.ContactEntry
import com.velnenor.home.search.entry.SearchEntry

/**
 * ViewHolder for showing contacts.
 */
class ContactBinder(
        itemView: View,
        private val listener: SearchEntryEventListener,
        private val iconSize: Int,
        private val iconTextSize: Int
) : SearchEntryBinder(itemView), View.OnClickListener {
    private lateinit var contactUri: Uri

    @Throws(IllegalArgumentException::class)
    override fun bind(searchEntry: SearchEntry) {
        val context = itemView.context
        // Throws IllegalArgumentException for any other entry type, before the smart cast below.
        checkSearchEntryTypeAndThrow(searchEntry, ContactEntry::class.java)
        searchEntry as ContactEntry
        val drawable =
                RoundedBitmapDrawableFactory.create(ResourceUtils.getResources(context),
                        searchEntry.icon)
        drawable.isCircular = true
        (itemView as IconLabelSearchItemView).setup(
                searchEntry.name, iconTextSize, iconSize, drawable, null)
        contactUri = searchEntry.contactUri
        itemView.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // layoutPosition is read at click time, so it reflects the row's current place in the
        // list.
        listener.onContactClicked(contactUri, layoutPosition)
    }
}
