/*
 * Searches SMS and MMS messages for the global search and returns at most five SmsEntry results.
 * performSearch first collects candidates into one TreeSet from two sources: the telephony
 * provider's full-text search, and the SMS and MMS of phone contacts whose display name matches
 * the query. It then walks that set in its own order and builds each entry's sender label, icon,
 * sent prefix and time label. A per-search contact cache is filled during the contact pass and
 * read during conversion, which also adds icons to it. The calendar fields are shared and
 * rewritten at the start of each search, so they must be set before any conversion runs.
 */
package com.velnenor.globalsearch.sms

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.Telephony
import com.sonyericsson.home.R
import com.velnenor.globalsearch.GlobalSearchModule
import com.velnenor.home.search.entry.SmsEntry
import com.velnenor.home.util.getContactIcon
import java.util.Calendar
import java.util.Locale
import java.util.TreeSet

class SmsModule(private val context: Context) : GlobalSearchModule() {

    /**
     * Format string that the sender label is passed through when isMessageSent reports the message
     * as not received.
     */
    private val toString: String = context.getString(R.string.search_message_sent_to)
    /**
     * Body shown for an MMS whose parts hold no non-empty plain-text part.
     */
    private val mmsString: String = context.getString(R.string.search_mms)

    /**
     * today, pastWeek and messageTime are reused across searches; performSearch resets the first
     * two each time, and conversion overwrites messageTime for each message.
     */
    private val today = Calendar.getInstance()
    private val pastWeek = Calendar.getInstance()
    private val messageTime = Calendar.getInstance()
    /**
     * Short time-only format, used for messages from today.
     */
    private val todayDate by lazy {
        java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
    }
    /**
     * Short date with year, used for messages from an earlier calendar year.
     */
    private val longAgo by lazy {
        java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
    }

    private val iconSize: Int = context.resources.getDimensionPixelSize(R.dimen.search_sms_ic_size)

    override fun getRequiredPermissions(): Array<String> =
        arrayOf(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)

    override fun getAllPermissions(): Array<String> = getRequiredPermissions()

    override fun getModuleId(): Int = 1

    /**
     * Double quotes are stripped from the query first, so it reaches both the provider search
     * pattern and the contact LIKE arguments without them.
     */
    override fun performSearch(query: String): List<Any> {
        val entries = ArrayList<SmsEntry>()
        val allMessages = TreeSet<MessageData>()

        // today is truncated to local midnight, and pastWeek is six days before that midnight. If
        // today is Friday, pastWeek is the previous Saturday at 00:00, and messages from Saturday
        // through Thursday get a weekday label.
        today.timeInMillis = System.currentTimeMillis()
        today[Calendar.HOUR_OF_DAY] = 0
        today[Calendar.MINUTE] = 0
        today[Calendar.SECOND] = 0
        today[Calendar.MILLISECOND] = 0

        pastWeek.timeInMillis = today.timeInMillis
        pastWeek.add(Calendar.DATE, -6)

        val modifiedQuery = query.replace("\"", "")

        // The text-search pass runs before the contact pass. Both add to the same set, and only
        // the contact pass fills contactCache.
        addAllMessagesMatchingQuery(modifiedQuery, allMessages)

        val contactCache = HashMap<String, ContactInfo>()

        addAllMessagesForMatchingContacts(modifiedQuery, allMessages, contactCache)

        convertMessagesToSmsEntries(allMessages, entries, contactCache)

        return entries
    }

    /**
     * Builds at most five entries in the set's iteration order. Each MMS is completed first:
     * either its body is loaded from its parts, or its recipients are resolved from its thread.
     * Then the sender name and icon, the sent prefix and the relative time label are worked out.
     */
    private fun convertMessagesToSmsEntries(messageSet: TreeSet<MessageData>,
                                            resultEntries : MutableList<SmsEntry>,
                                            contactCache: HashMap<String, ContactInfo>) {
        // Becomes true after the first entry is added, so only the first SmsEntry receives false
        // for this argument.
        var calledOnce = false
        val iterator = messageSet.iterator()
        while (iterator.hasNext() && resultEntries.size < 5) {
            val messageData = iterator.next()

            if (messageData.isMms) {
                val canContinue = if (messageData.mmsOnlyMissingBody) {
                    val uri = Uri.parse("content://mms/part")
                    context.contentResolver.query(uri, null, "mid = ?",
                            arrayOf(messageData.id.toString()), null)?.use { cursor ->
                        cursor.moveToFirst()

                        var found = false
                        while (!cursor.isAfterLast && !found) {
                            val type = cursor.getString(cursor.getColumnIndexOrThrow("ct"))
                            if ("text/plain" == type) {
                                val columnId = cursor.getColumnIndexOrThrow("text")
                                val text = if (cursor.isNull(columnId)) {
                                    null
                                } else {
                                    cursor.getString(columnId)
                                }
                                if (!text.isNullOrEmpty()) {
                                    messageData.body = text
                                    found = true
                                }
                            }
                            cursor.moveToNext()
                        }
                        if (!found) {
                            messageData.body = mmsString
                        }
                    }
                    true
                } else {
                    // For other MMS, the recipient list is rebuilt from the conversation, and the
                    // message is skipped only when its thread row is not found.
                    updateMmsAddressAndCheckIfValid(messageData)
                }
                if (!canContinue) {
                    continue
                }
            }
            // The first address supplies the sms: URI and the cache key, even for group messages.
            val uri = Uri.fromParts("sms", messageData.addresses[0], null)
            val contactInfo = contactCache[messageData.addresses[0]]

            var icon: Bitmap? = null
            var sender = ""
            var lookupKey = messageData.addresses[0]

            // For several recipients, each address is looked up separately and the names are
            // joined with ", ". lookupKey and icon end up holding the last recipient's values. For
            // example, Bob plus an unknown number gives "Bob, " followed by the marked number.
            if (messageData.addresses.size > 1) {
                var i = 0
                messageData.addresses.forEach { address ->
                    val info = fetchContactInformation(address, address, contactCache)
                        lookupKey = info.first
                        icon = info.second
                        sender += (if (i != 0) ", " + info.first else info.first)
                        i++
                }
            } else if (contactInfo == null) {
                val info = fetchContactInformation(
                    messageData.addresses[0],
                    lookupKey,
                    contactCache
                )
                lookupKey = info.first
                icon = info.second
            } else {
                lookupKey = contactInfo.name
                icon = contactInfo.icon
                if (icon == null) {
                    icon = getContactIcon(
                            context, contactInfo.iconUri, contactInfo.name, iconSize)
                }
                if (contactInfo.icon == null) {
                    contactInfo.icon = icon
                }
            }
            // sender stays empty except in the multi-recipient case, so single-recipient entries
            // use the resolved name.
            if (sender.isEmpty()) {
                sender = lookupKey
            }

            if (isMessageSent(messageData)) {
                sender = String.format(toString, sender)
            }

            val time = messageData.date
            messageTime.timeInMillis = time
            val timeFormatted: String
            // There are three label ranges: a time for today, a short weekday for the six days
            // before today's midnight, and a date for older messages. Older dates in the current
            // year drop the year and abbreviate the month; dates in other years use longAgo.
            if (android.text.format.DateUtils.isToday(time)) {
                timeFormatted = todayDate.format(time)
            } else if (time < today.timeInMillis && time >= pastWeek.timeInMillis) {
                timeFormatted = messageTime.getDisplayName(
                        Calendar.DAY_OF_WEEK,
                        Calendar.SHORT,
                        Locale.getDefault())
            } else {
                if (messageTime[Calendar.YEAR] != today[Calendar.YEAR]) {
                    timeFormatted = longAgo.format(time)
                } else {
                    timeFormatted = android.text.format.DateUtils.formatDateTime(context,
                            messageTime.timeInMillis,
                            android.text.format.DateUtils.FORMAT_SHOW_DATE or
                                    android.text.format.DateUtils.FORMAT_NO_YEAR or
                                    android.text.format.DateUtils.FORMAT_ABBREV_MONTH)
                }
            }
            val body = messageData.body
            resultEntries.add(
                SmsEntry(
                    uri,
                    sender,
                    timeFormatted,
                    body,
                    icon!!,
                    calledOnce,
                    messageData.addresses.size > 1))
            calledOnce = true
        }
    }

    /**
     * Replaces the message's addresses with those of its conversation. recipient_ids is split on
     * spaces, each id is resolved through the canonical-address table, and duplicates are dropped.
     * Returns false only when the provider returns a cursor with no row for the thread id; a null
     * cursor counts as valid and leaves the addresses unchanged.
     */
    private fun updateMmsAddressAndCheckIfValid(
            messageData: MessageData): Boolean {
        val uri = Uri.parse("content://mms-sms/conversations?simple=true")
        val projection = ALL_CONVERSATIONS_PROJECTION
        val selection = "_id = ?"
        val selectionArgs = arrayOf(messageData.threadId.toString())

        context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }

            messageData.addresses.clear()
            val addresses = cursor.getString(cursor.getColumnIndexOrThrow("recipient_ids"))
                .split(delimiters = *arrayOf(" "))
            for (address in addresses) {
                val smsMmsAddress = getSmsMmsAddress(address)
                if (!messageData.addresses.contains(smsMmsAddress)) {
                    messageData.addresses.add(smsMmsAddress)
                }
            }
            return true
        }
        return true
    }

    /**
     * Resolves one canonical address id to its address text, or returns an empty string when there
     * is no row or no cursor.
     */
    private fun getSmsMmsAddress(id: String): String {
        val uri = Uri.parse("content://mms-sms/canonical-address")
        context.contentResolver.query(Uri.withAppendedPath(uri, Uri.encode(id)),
                ADDRESS_PROJECTION,
                null,
                null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("address"))
            }
        }
        return ""
    }

    /**
     * Looks up a phone number in the contacts PhoneLookup filter. On a hit, a ContactInfo keyed by
     * the raw address is cached with a generated icon, and the display name is returned. If the
     * display name is empty, there is no hit, or there is no cursor, addressFormatted is returned
     * instead. Without a cached icon, an icon is generated from the name alone.
     */
    private fun fetchContactInformation(
            address: String,
            addressFormatted: String,
            contactCache: HashMap<String, ContactInfo>): Pair<String, Bitmap?> {
        val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
        val name = context.contentResolver.query(uri, NAME_PROJECTION, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val recipientName = cursor.getString(cursor.getColumnIndexOrThrow(
                    CommonDataKinds.Phone.DISPLAY_NAME))
                val contactName = if (recipientName.isEmpty()) addressFormatted else recipientName
                val columnId = cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.PHOTO_URI)
                val photoUri = if (cursor.isNull(columnId)) {
                    null
                } else {
                    cursor.getString(columnId)
                }
                // The cache stores the raw display name, which may be empty, while the returned
                // label falls back to addressFormatted.
                contactCache[address] = ContactInfo(
                    address,
                    cursor.getLong(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone._ID)),
                    recipientName,
                    photoUri,
                    getContactIcon(context, photoUri, contactName, iconSize))
                contactName
            } else {
                addressFormatted
            }
        } ?: addressFormatted
        var icon: Bitmap? = contactCache[address]?.icon
        if (icon == null) {
            icon = getContactIcon(context, null, name, iconSize)
        }
        // When the label is the fallback address, it is prefixed with a left-to-right mark, so a
        // number keeps its left-to-right order inside right-to-left text.
        val formattedName = if (name == addressFormatted) "\u200E" + name else name
        return Pair(formattedName, icon)
    }

    /**
     * For an MMS on the missing-body path, the stored flag is returned without a query. Otherwise
     * the MMS msg_box or SMS type is read by id, and anything other than the inbox value counts as
     * sent. Returns false when no row is found.
     */
    private fun isMessageSent(messageData: MessageData): Boolean {
        val selectionArgs = arrayOf(messageData.id.toString())
        if (messageData.isMms) {
            if (messageData.mmsOnlyMissingBody) {
                return messageData.sent
            } else {
                context.contentResolver.query(Telephony.Mms.CONTENT_URI,
                        MESSAGE_MMS_MESSAGE_BOX_PROJECTION,
                        "_id = ?",
                        selectionArgs,
                        null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val type = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"))
                        return type != Telephony.Mms.MESSAGE_BOX_INBOX
                    }
                }
            }
        } else {
            context.contentResolver.query(Telephony.Sms.CONTENT_URI,
                    MESSAGE_SMS_TYPE_PROJECTION,
                    "_id = ?",
                    selectionArgs,
                    null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val type = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                    return type != Telephony.Sms.MESSAGE_TYPE_INBOX
                }
            }
        }
        return false
    }

    /**
     * Uses the combined SMS/MMS search URI with the query as the pattern parameter and reads at
     * most five rows. Rows without an address are skipped but still count toward the five. Each
     * kept row becomes a single-address message that carries the search row's body.
     */
    private fun addAllMessagesMatchingQuery(
            query: String,
            allMessagesMatchingQuery: TreeSet<MessageData>) {
        // retrieve all messages of any kind matching the query
        val searchResultUri = Telephony.MmsSms.SEARCH_URI.buildUpon()
                .appendQueryParameter("pattern", query)
                .build()

        context.contentResolver.query(searchResultUri, null, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            var i = 0
            val maxSmsSuggestions = 5
            while (!cursor.isAfterLast && i < maxSmsSuggestions) {
                val number = cursor.let {
                    val column = it.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                    if (it.isNull(column)) {
                        null
                    } else {
                        it.getString(column)
                    }
                }

                if (number != null) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID))
                    val threadId = cursor.getInt(cursor.getColumnIndexOrThrow(
                        Telephony.Sms.THREAD_ID))
                    val time = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE))
                    val contactBody = cursor.getString(
                        cursor.getColumnIndexOrThrow(Telephony.Sms.BODY))
                    val addresses = arrayListOf(number)

                    allMessagesMatchingQuery
                        .add(MessageData(addresses, id, threadId, false,
                            time, contactBody))
                }
                cursor.moveToNext()
                i++
            }
        }
    }

    /**
     * Matches contacts whose display name starts with the query or has a word starting with it.
     * For example, "ann" matches both "Ann Lee" and "Mary Ann". For each phone row, the normalized
     * number is preferred, and the raw number is used when it is null or empty. SMS for that
     * number are added, and only when at least one exists are the contact cached and its thread's
     * MMS added.
     */
    private fun addAllMessagesForMatchingContacts(
            query: String,
            allMessagesMatchingQuery: TreeSet<MessageData>,
            contactCache: HashMap<String, ContactInfo>) {
        val contactUri = CommonDataKinds.Phone.CONTENT_URI

        val contactsQuery = arrayOf("% $query%", "$query%")
        context.contentResolver.query(contactUri,
                CONTACT_SEARCH_PROJECTION,
                "display_name LIKE ? OR display_name LIKE ?",
                contactsQuery,
                null)?.use { cursor ->
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val columnId = cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NORMALIZED_NUMBER)

                val normalizedNumber = if (cursor.isNull(columnId)) {
                    null
                } else {
                    cursor.getString(columnId)
                }

                val number: String = if (!normalizedNumber.isNullOrEmpty()) {
                    normalizedNumber!!
                } else {
                    cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER))
                }

                // getSmsForNumber returns a valid thread id if this contact has any messages
                val threadId = getSmsForNumber(number, allMessagesMatchingQuery)

                // No valid message, so continue with next contact, nothing todo
                if (threadId == -1) {
                    cursor.moveToNext()
                    continue
                }

                // Note: There can be multiple contacts for the same number
                if (!contactCache.containsKey(number)) {
                    val recipientId = cursor.getLong(cursor.getColumnIndexOrThrow(
                        CommonDataKinds.Phone.CONTACT_ID))
                    val recipientName = cursor.getString(cursor.getColumnIndexOrThrow(
                        CommonDataKinds.Phone.DISPLAY_NAME))
                    val columnIcon = cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.PHOTO_URI)
                    val recipientIcon = if (cursor.isNull(columnIcon)) {
                        null
                    } else {
                        cursor.getString(columnIcon)
                    }
                    contactCache[number] = ContactInfo(number, recipientId,
                            recipientName, recipientIcon, null)
                }

                getMmsForThreadId(threadId, number, allMessagesMatchingQuery)

                cursor.moveToNext()
            }
        }
    }

    /**
     * Adds at most five MMS rows from the thread, each with the searched number as its only
     * address. Bodies are left empty here, and the sent state comes from msg_box.
     */
    private fun getMmsForThreadId(threadId: Int, number: String, allMessagesMatchingQuery: TreeSet<MessageData>) {

        context.contentResolver.query(Telephony.Mms.CONTENT_URI,
                null,
                "thread_id = ?",
                arrayOf(threadId.toString()), null)?.use { cursor ->
            cursor.moveToFirst()

            var totalLoopCount = 0
            val maxMmsSuggestions = 5

            while (!cursor.isAfterLast && totalLoopCount < maxMmsSuggestions) {
                val data = MessageData(arrayListOf(number),
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        threadId,
                        cursor.getInt(cursor.getColumnIndexOrThrow("msg_box")) != Telephony.Mms.MESSAGE_BOX_INBOX,
                        cursor.getLong(cursor.getColumnIndexOrThrow("date")), "", true)
                allMessagesMatchingQuery.add(data)
                cursor.moveToNext()
                totalLoopCount++
            }
        }
    }

    /**
     * Selects SMS whose address, after removing spaces, parentheses and hyphens, is LIKE the
     * number. For example, "(555) 123-4567" is compared as "5551234567". The thread id is taken
     * from the first row and given to all added messages. Up to five SMS are added. Returns -1
     * when no row matches or no cursor is returned.
     */
    private fun getSmsForNumber(number: String,
                                addresses: TreeSet<MessageData>): Int {
        var threadId = -1

        val selectionArgs = arrayOf(number)

        context.contentResolver.query(Telephony.Sms.CONTENT_URI,
                MESSAGE_FOR_NAME_PROJECTION,
                "REPLACE(REPLACE(REPLACE(REPLACE(address, ' ', ''), '(', ''), ')', ''), '-', '') LIKE ?",
                selectionArgs,
                null)?.use { cursor ->

            if (cursor.moveToFirst()) {
                threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"))
            }

            var i = 0
            val maxSmsSuggestions = 5

            // Adds at most 5 SMS per number. A type other than inbox is treated as sent.
            while (!cursor.isAfterLast && i < maxSmsSuggestions) {
                val addressesList = arrayListOf(number)

                val message = MessageData(addressesList,
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        threadId,
                        cursor.getInt(cursor.getColumnIndexOrThrow("type")) != Telephony.Sms.MESSAGE_TYPE_INBOX,
                        cursor.getLong(cursor.getColumnIndexOrThrow("date")),
                        cursor.getString(cursor.getColumnIndexOrThrow("body")))
                addresses.add(message)
                cursor.moveToNext()
                i++
            }
        }

        return threadId
    }

    /**
     * Column projections for the provider queries; each one lists only the columns read by the
     * method that uses it.
     */
    private companion object {
        private val ADDRESS_PROJECTION = arrayOf(
                Telephony.Sms.ADDRESS)

        private val NAME_PROJECTION = arrayOf(
                CommonDataKinds.Phone._ID,
                CommonDataKinds.Phone.DISPLAY_NAME,
                CommonDataKinds.Phone.PHOTO_URI)

        private val MESSAGE_FOR_NAME_PROJECTION = arrayOf(
                Telephony.Sms._ID,
                Telephony.Sms.THREAD_ID,
                Telephony.Sms.TYPE,
                Telephony.Sms.DATE,
                Telephony.Sms.BODY)

        private val MESSAGE_SMS_TYPE_PROJECTION = arrayOf(
                Telephony.Sms.TYPE)

        private val MESSAGE_MMS_MESSAGE_BOX_PROJECTION = arrayOf(
                Telephony.Mms.MESSAGE_BOX)

        private val CONTACT_SEARCH_PROJECTION = arrayOf(
                CommonDataKinds.Phone.CONTACT_ID,
                CommonDataKinds.Phone.DISPLAY_NAME,
                CommonDataKinds.Phone.NUMBER,
                CommonDataKinds.Phone.NORMALIZED_NUMBER,
                CommonDataKinds.Phone.PHOTO_URI)

        private val ALL_CONVERSATIONS_PROJECTION = arrayOf(
                Telephony.Threads.RECIPIENT_IDS)
    }
}
