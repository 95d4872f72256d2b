/*
 * Holds one SMS search result for display. The init block copies each constructor value into its
 * property, and only name, date and message can be reassigned later.
 */
package com.velnenor.home.search.entry

import android.graphics.Bitmap
import android.net.Uri

/**
 * Search entry for a result that represents an SMS.
 */
class SmsEntry(val smsUri: Uri, name: String?, date: String?, message: String?,
               icon: Bitmap, showDivider: Boolean,
               groupMms: Boolean) : SearchEntry(SearchEntry.Type.SMS, "") {

    /**
     * Starts null, but init always assigns the constructor value.
     */
    var name: String? = null
    var date: String? = null
    var message: String? = null
    val icon: Bitmap
    val showDivider: Boolean
    val groupMms: Boolean

    init {
        this.name = name
        this.date = date
        this.message = message
        this.icon = icon
        this.showDivider = showDivider
        this.groupMms = groupMms
    }
}
