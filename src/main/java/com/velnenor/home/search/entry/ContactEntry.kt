package com.velnenor.home.search.entry

import android.graphics.Bitmap
import android.net.Uri

/**
 * Search entry for a result that represents a contact.
 */
class ContactEntry(val contactUri: Uri, var name: String?, val icon: Bitmap, val score: Int) :
        SearchEntry(SearchEntry.Type.CONTACTS, "") {
}
