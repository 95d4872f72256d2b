/*
 * Binds a message search result row, showing a circular sender icon, the name, the date, the body
 * and an optional divider. Clicks are reported with the message URI, the row position and the
 * group flag. Child views are looked up once in init and reused across binds, and each bind
 * overwrites the URI and flag that onClick reads.
 */
package com.velnenor.home.search.binding

import android.net.Uri
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sonyericsson.home.R
import com.velnenor.home.resources.ResourceUtils
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.entry.SmsEntry

/**
 * ViewHolder for showing SMSs.
 */
class SmsBinder(
        itemView: View,
        private val listener: SearchEntryEventListener,
        private val iconSize: Int
) : SearchEntryBinder(itemView), View.OnClickListener {

    private val imageView: ImageView
    private val nameView: TextView
    private val dateView: TextView
    private val bodyView: TextView
    private val dividerView: View
    private lateinit var smsUri: Uri
    private var isGroupMms = false

    init {
        imageView = itemView.findViewById<View>(R.id.sms_item_icon) as ImageView
        nameView = itemView.findViewById<View>(R.id.sms_item_name) as TextView
        dateView = itemView.findViewById<View>(R.id.sms_item_date) as TextView
        bodyView = itemView.findViewById<View>(R.id.sms_item_message) as TextView
        // A missing id fails at construction, through the casts above or through the non-null
        // assertion here.
        dividerView = itemView.findViewById<View>(R.id.sms_divider)!!
    }

    @Throws(IllegalArgumentException::class)
    override fun bind(searchEntry: SearchEntry) {
        val context = imageView.context
        checkSearchEntryTypeAndThrow(searchEntry, SmsEntry::class.java)
        searchEntry as SmsEntry
        val drawable =
                RoundedBitmapDrawableFactory.create(ResourceUtils.getResources(context),
                        searchEntry.icon)
        drawable.isCircular = true
        // Gives the circular drawable an explicit square size of iconSize before it is set on the
        // ImageView.
        drawable.setBounds(0, 0, iconSize, iconSize)
        imageView.setImageDrawable(drawable)
        nameView.text = searchEntry.name
        dateView.text = searchEntry.date
        bodyView.text = searchEntry.message
        // GONE rather than INVISIBLE, so a hidden divider takes up no space.
        dividerView.visibility = if (searchEntry.showDivider) View.VISIBLE else View.GONE
        itemView.setOnClickListener(this)
        smsUri = searchEntry.smsUri
        // Stored so onClick can tell the listener whether the message is a group MMS.
        isGroupMms = searchEntry.groupMms
    }

    override fun onClick(view: View) {
        listener.onSmsClicked(smsUri, layoutPosition, isGroupMms)
    }
}
