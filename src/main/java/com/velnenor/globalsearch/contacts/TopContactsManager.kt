package com.velnenor.globalsearch.contacts

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import android.util.Log
import android.util.LongSparseArray

import com.velnenor.home.statistics.TrackingUtil
import com.velnenor.home.util.SingletonHolder

/**
 * Keeps track of contacts with highest score based on recent calls and sms.
 */
class TopContactsManager private constructor(private val context: Context) {
    /**
     * Observer callbacks run on the main thread, which is where AsyncTask.execute is expected to
     * be called from refresh.
     */
    private val changeObserver = ChangeObserver(Handler(Looper.getMainLooper()))

    /** Keeps track of contacts with highest score based on recent calls and sms. */
    private val topContacts = LongSparseArray<LogItem>()

    /** Is request for new top contacts in progress. */
    private var isTaskRunning = false
    /** Indicates whether the current list is up to date. */
    private var dataReady = false
    /** Indicates whether a change was observed that no started task has read yet. */
    private var isChangePending = false

    /**
     * Timestamp when the top contacts list was fetched.
     */
    private var timeStamp: Long = -1
    /**
     * Indicates if the observer for the call log has been registered.
     */
    private var isCallLogChangeHandlerInitialized: Boolean = false
    /**
     * Indicates if the observer for sms messages has been registered.
     */
    private var isSmsChangeHandlerInitialized: Boolean = false
    /**
     * Indicates if the observer for enterprise contacts has been registered.
     */
    private var isEnterpriseContentChangeHandlerInitialized: Boolean = false
    // Used to keep track of the time used for reading the log items.
    private var readStartTime: Long = 0

    /**
     * @return a clone of the map containing all the communication objects.
     */
    val communicationList: LongSparseArray<LogItem>
        get() = synchronized(topContacts) {
            // Callers get their own array, so they can iterate it without holding the lock while
            // the task replaces the contents.
            topContacts.clone()
        }

    /**
     * Updates top contact list.
     */
    fun refresh() {
        // Without contacts permission nothing is registered or loaded, and the current list is
        // left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasContactPermission(context)) {
            return
        }

        // Each observer is registered at most once. An observer whose permission is granted later
        // is registered on the next refresh after the grant.
        if (!isCallLogChangeHandlerInitialized && hasCallLogPermission(context)) {
            val contentResolver = context.contentResolver
            contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, changeObserver)
            isCallLogChangeHandlerInitialized = true
        }

        if (!isSmsChangeHandlerInitialized && hasSmsPermission(context)) {
            val contentResolver = context.contentResolver
            contentResolver.registerContentObserver(MESSAGING_URI, true, changeObserver)
            isSmsChangeHandlerInitialized = true
        }

        if (!isEnterpriseContentChangeHandlerInitialized) {
            val contentResolver = context.contentResolver
            // Contact changes, including enterprise ones, also invalidate the list because names,
            // photos and starred state come from there.
            contentResolver.registerContentObserver(ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI,
                    true, changeObserver)
            isEnterpriseContentChangeHandlerInitialized = true
        }

        val currentTime = System.currentTimeMillis()

        synchronized(topContacts) {
            //If the timestamp is not valid or is older than 30 minutes the list needs a refresh.
            val pauseForTooLong = timeStamp == -1L || currentTime < timeStamp || currentTime > timeStamp + 1800000

            // Only one task runs at a time. A refresh while loading starts nothing new.
            if (!isTaskRunning && (!dataReady || pauseForTooLong)) {
                isTaskRunning = true
                readStartTime = SystemClock.uptimeMillis()
                // Cleared so the list counts as stale until onPostExecute publishes the new
                // result.
                dataReady = false
                isChangePending = false
                CreateTopListTask().execute()
            }
        }
    }

    /**
     * AsyncTask to fetch Top contacts from the local database.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class CreateTopListTask : AsyncTask<Unit, Unit, Unit>() {

        private var logItems = ArrayList<LogItem>()
        private var isAnySuccess: Boolean = false

        override fun doInBackground(vararg params: Unit?) {
            if (!isCancelled) {
                val contacts = HashMap<String, LogItem>()
                val contentResolver = context.contentResolver

                try {
                    // Read call log items.
                    if (readCallLogItems(context, contacts, contentResolver)) {
                        isAnySuccess = true
                    }

                    // Cancellation is checked between sources, so a cancelled task stops after the
                    // current query.
                    if (!checkForCancel()) {
                        // Read incoming sms log items.
                        if (readMessageLogItems(context, contacts, contentResolver,
                                        MESSAGING_INBOX_URI)) {
                            isAnySuccess = true
                        }
                    }

                    if (!checkForCancel()) {
                        // Read outgoing sms log items.
                        if (readMessageLogItems(context, contacts, contentResolver,
                                        MESSAGING_SENT_URI)) {
                            isAnySuccess = true
                        }
                    }

                    if (!checkForCancel()) {
                        // Move the contacts into a list, merging duplicate contacts.
                        logItems = combineDuplicates(contacts)
                        // sort the list by score
                        if (logItems.size > 1) {
                            logItems.sortByDescending(LogItem::score)
                        }
                    }

                    if (!checkForCancel()) {
                        // Starred contacts are added after sorting, so they only fill slots left
                        // under SIZE and always rank after scored contacts. A starred contact
                        // already present by lookup key is not added again.
                        addStarredContacts(contentResolver, logItems)
                    }

                } catch (e: IllegalArgumentException) {
                    Log.e("TopContactsManager", "HOME Could not read from database: ", e)
                    // Partial results are dropped, so a read error publishes an empty list rather
                    // than a half-scored one.
                    logItems.clear()
                } catch (e: RuntimeException) {
                    // This must come after the IllegalArgumentException catch, since that
                    // exception is a RuntimeException and would otherwise never reach the first
                    // handler.
                    TrackingUtil.trackOrThrowDebugException(e)
                    logItems.clear()
                }
            }
        }

        private fun checkForCancel(): Boolean {
            val cancelled = isCancelled
            return cancelled
        }

        override fun onPostExecute(aVoid: Unit?) {
            // A cancelled task leaves the published list untouched.
            if (!isCancelled) {
                // Add the top X items from logItems to topContacts list.
                val listItemSize = Math.min(SIZE, logItems.size)

                synchronized(topContacts) {
                    topContacts.clear()
                    for (i in 0 until listItemSize) {
                        val item = logItems[i]
                        // The array is kept ordered by contact id, so readers see the items in id
                        // order, not score order. Since ids arrive unsorted, append falls back to
                        // an ordinary put. A repeated contact id replaces the earlier item.
                        topContacts.append(item.contactId, item)
                    }

                    // If no source could be read, the stamp stays invalid, so the next refresh
                    // loads again instead of waiting 30 minutes. A readable but empty log still
                    // counts as success.
                    timeStamp = if (isAnySuccess) System.currentTimeMillis() else -1

                    // A change observed while loading keeps the list stale and loads again.
                    dataReady = !isChangePending
                    isTaskRunning = false
                }
                if (!dataReady) {
                    refresh()
                }
            }
        }
    }

    /**
     * Simple object to contain data for contacts.
     */
    class LogItem
    /**
     * Constructor
     * @param contactId The id of the contact originating the log item.
     * @param displayName Display name of the contact.
     * @param thumbUri Url for the thumbnail photo.
     * @param photoUri Url to HQ photo.
     * @param number Phone number used in this log item.
     * @param isStarred Whether this item is starred.
     * @param lookupUri The lookup uri for the contact.
     * @param lookupKey The lookup key for the contact.
     */
    (//Main contact id used for querying.
            val contactId: Long = 0, private val displayName: String? = null,
            //The photo thumbnail url for displaying in the graphics ui.
            private val thumbUri: String? = null,
            //The full resolution photo url.
            private val photoUri: String? = null,
            //The lookup uri for the contact.
            private val lookupUri: String? = null,
            //The lookup key for the contact, used for combining duplicate contact info.
            //When the lookup key is not set, a dummy key is built from the number, so
            //such items always represent a different contact.
            lookupKey: String? = "",
            //Whether the contact originating the log item is also starred. Starred contacts
            //get an increased score.
            private val isStarred: Boolean = false,
            //Whether the contact originating the log item is also an enterprise contact.
            private val isEnterpriseContact: Boolean = false,
            //The number of the contact that we read from the phone number field.
            val number: String? = null) {
        // The id of the log item to be used as key when combining items in a hash map.
        val lookupKey: String
        // The score of the number in recent interactions for populating the list of most used contacts.
        var score = 0

        init {
            if (lookupKey == null) {
                // Building the key from the number keeps contacts without a lookup key apart from
                // each other when duplicates are combined.
                this.lookupKey = "NO_ID$number"
            } else {
                this.lookupKey = lookupKey
            }
        }

        /**
         * Adds the provided score to the total score of the item.
         * If the contact is starred the score is increased by a percent.
         */
        fun addToScore(i: Int) {
            if (isStarred) {
                // STARRED_PERCENT is a float, so 20 / 100 is 0.2 rather than 0, and the factor is
                // 1.2. For example, adding 50 to a starred item adds 60.
                score += Math.round(i * (1 + STARRED_PERCENT / 100))
            } else {
                score += i
            }
        }
    }

    /**
     * Content observer for triggering update of top contact list on call log, sms and contact changes.
     */
    private inner class ChangeObserver(handler: Handler) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            dataReady = false
            isChangePending = true
            refresh()
        }
    }

    companion object : SingletonHolder<TopContactsManager, Context>(::TopContactsManager) {
        /**
         * The maximum number of items in the global top list.
         */
        private val SIZE = 20

        /**
         * The content URI for accessing sms messages.
         */
        private val MESSAGING_URI = Uri.parse("content://sms")
        private val MESSAGING_INBOX_URI = Uri.parse("content://sms/inbox")
        private val MESSAGING_SENT_URI = Uri.parse("content://sms/sent")

        /**
         * Defines the percentage increase for an item that is starred.
         */
        private val STARRED_PERCENT = 20f
        private val MESSAGE_PROJECTION = arrayOf(
                "date",
                "address")

        private val CALL_LOG_PROJECTION = arrayOf(
                CallLog.Calls.DATE,
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE)

        fun hasContactPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        }

        private fun hasCallLogPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
        }

        private fun hasSmsPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Creates log items for the numbers that are included in the call history and
         * adds them to the contacts map.
         *
         * The score to be assigned to a missed call two days or less in age is decided from the function:
         * - f(x) = -55x + 120; 0 <= x <= 2
         *
         * The assigned score for a missed call older than two days is decided from the function:
         * - f(x) =	-(10/28) * (x - 2) + 10; 2 < x <= 30
         *
         * Other calls are scored from the functions:
         * - f(x) = -5x + 100; 0 <= x <= 10
         * - f(x) = -(5/2)(x - 10) + 50; 10 < x <= 30
         *
         * @param context The application context.
         * @param contacts The hashmap to store contacts information.
         * @param resolver Resolver to query contacts content provider.
         * @return false if the permission to READ_CALL_LOG has been denied,
         * true otherwise.
         */
        private fun readCallLogItems(context: Context, contacts: HashMap<String, LogItem>,
                                     resolver: ContentResolver): Boolean {
            // On Android api 23 (marshmallow) and up permissions are granted at runtime
            // and may be missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasCallLogPermission(context)) {
                    return false
                }
            }

            try {
                //Read calllogs from the last 30 days, as calls that have
                //happened more than this number of days ago is not to be considered in the ranking calculation.
                val dateOffset = System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS
                //Sort on when the calls have occurred, most recent first.
                val cursor = resolver.query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, Calls.DATE + " >= " + dateOffset, null, Calls.DATE + " DESC")
                //check that we got a result set and move to the first row.
                cursor?.use {
                    if (it.moveToFirst()) {
                        processCallLogCursor(it, contacts, resolver)
                    }
                }
            } catch (e: SecurityException) {
                // A denied call log read counts as failure like a missing permission, so the
                // timestamp may stay invalid.
                return false
            }

            return true
        }

        /**
         * Used by the list creator task to read all call log items.
         *
         * @param cursor Cursor containing the results from the call log query.
         * @param contacts HashMap to store the information from cursor entries.
         * @param resolver The content resolver to be used when querying contacts content provider.
         */
        private fun processCallLogCursor(cursor: Cursor, contacts: HashMap<String, LogItem>,
                                         resolver: ContentResolver) {

            while (!cursor.isAfterLast) {
                var index = cursor.getColumnIndexOrThrow(Calls.NUMBER)
                var number: String? = null
                if (!cursor.isNull(index)) {
                    number = cursor.getString(index)
                }

                if (number != null && isValidNumber(number)) {
                    if (!contacts.containsKey(number)) {
                        addLogItem(contacts, number, resolver)
                    }

                    // A number that matches no contact gets no item and its rows add nothing.
                    val item = contacts[number]
                    if (item != null) {
                        index = cursor.getColumnIndexOrThrow(Calls.DATE)
                        val callDate = cursor.getLong(index)

                        index = cursor.getColumnIndexOrThrow(Calls.TYPE)
                        val type = cursor.getInt(index)
                        //Missed calls are given a higher score.
                        val missed = type == Calls.MISSED_TYPE

                        val dateDeltaMillis = System.currentTimeMillis() - callDate

                        var scoreAdded: Int
                        if (missed) {
                            if (dateDeltaMillis <= 2 * DateUtils.DAY_IN_MILLIS) {
                                // The factor is the reciprocal of two days in milliseconds.
                                scoreAdded = 120 - (110f * (dateDeltaMillis * 5.787037e-9f)).toInt()
                            } else {
                                // The day count is a whole number, so a missed call 2.5 days old
                                // still gives 10. At 16 days it gives 10 - (0.357 * 14 = 5) = 5,
                                // and at 30 days it gives 0.
                                scoreAdded = 10 - (0.35714287f * (dateDeltaMillis / DateUtils.DAY_IN_MILLIS - 2L)).toInt()
                            }
                        } else {
                            if (dateDeltaMillis <= 10 * DateUtils.DAY_IN_MILLIS) {
                                // Whole days only. A call 3.9 days old gives 100 - 15 = 85, and
                                // one 10 days old gives 50.
                                scoreAdded = 100 - (5L * (dateDeltaMillis / DateUtils.DAY_IN_MILLIS)).toInt()
                            } else {
                                // Example: at 11 days, 2.5 is truncated to 2, giving 48. At 30
                                // days the score reaches 0, and older rows go negative and are
                                // clamped below.
                                scoreAdded = 50 - (2.5f * (dateDeltaMillis / DateUtils.DAY_IN_MILLIS - 10L)).toInt()
                            }
                        }

                        // If we would have a score out of range, set it to zero.
                        val maxScore = if (missed) 120 else 100
                        // A call dated in the future makes the delta negative, which pushes the
                        // score above the maximum. Together with rows past 30 days, such calls add
                        // 0 instead of a bogus value.
                        if (scoreAdded < 0 || scoreAdded > maxScore) {
                            scoreAdded = 0
                        }

                        item.addToScore(scoreAdded)
                    }
                }
                cursor.moveToNext()
            }
        }

        /**
         * Create a call log item and add it to the contacts list using the specified number as key.
         * @param contacts The hashmap where the call log items should be stored.
         * @param number The current number whose item should be added.
         * @param resolver The content resolver in order to query contacts provider.
         */
        private fun addLogItem(contacts: HashMap<String, LogItem>, number: String, resolver: ContentResolver) {
            val item = createLogItem(number, resolver)
            if (item != null) {
                contacts.put(number, item)
            }
        }

        /**
         * Creates log items for the numbers that are included in the
         * messages for the provided uri and adds them to the contacts map.
         *
         * The score to be assigned to the log item is decided from the following functions:
         * - f(x) =	-5x + 80; 0 <= x <= 10
         * - f(x) = -(3/2)(x - 10) + 30; 10 < x <= 30
         *
         * @param context The application context.
         * @param contacts The hashmap to store contacts information.
         * @param resolver Resolver to query contacts content provider.
         * @param messagingUri Uri to access messages.
         * @return false if the permission to READ_SMS has been denied,
         * true otherwise.
         */
        private fun readMessageLogItems(context: Context, contacts: HashMap<String, LogItem>,
                                        resolver: ContentResolver, messagingUri: Uri): Boolean {
            // On Android api 23 (marshmallow) and up permissions are granted at runtime
            // and may be missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasSmsPermission(context)) {
                    return false
                }
            }

            try {
                //Read messages from the last 30 days, as messages that has
                //happened more than this number of days ago is not
                //to be considered in the ranking calculation.
                val dateOffset = System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS
                // Calls.DATE is the column name "date", which is also the date column of the sms
                // tables. The same filter therefore applies to messages.
                val cursor = resolver.query(messagingUri, MESSAGE_PROJECTION, Calls.DATE + " >= " + dateOffset, null, null)

                //check that we got a result set and move to the first row.
                cursor?.use {
                    if (it.moveToFirst()) {

                        processMessageLogItems(it, contacts, resolver)
                    }
                }
            } catch (e: SecurityException) {
                Log.w("TopContactsManager", e)
                // A denied read of one box does not stop the other box from being read.
                return false
            }

            return true
        }

        /**
         * Used by the list creator task to read all the Sms from the database.
         *
         * @param cursor Cursor containing the results from the Sms query.
         * @param contacts HashMap to store the information from cursor entries.
         * @param resolver The content resolver to be used when querying contacts content provider.
         */
        private fun processMessageLogItems(cursor: Cursor, contacts: HashMap<String, LogItem>,
                                           resolver: ContentResolver) {

            while (!cursor.isAfterLast) {
                var index = cursor.getColumnIndexOrThrow("address")
                val number: String? = cursor.getString(index)

                if (number != null && isValidNumber(number)) {
                    if (!contacts.containsKey(number)) {
                        addLogItem(contacts, number, resolver)
                    }

                    val item = contacts[number]
                    if (item != null) {
                        index = cursor.getColumnIndexOrThrow("date")
                        val date = cursor.getLong(index)

                        val dif = (System.currentTimeMillis() - date) / DateUtils.DAY_IN_MILLIS

                        var scoreAdded: Int

                        if (dif <= 10L) {
                            // A message 4 days old gives 80 - 20 = 60. A future-dated message has
                            // a negative dif, which lands here, goes above 80 and is reset to 0 by
                            // the range check.
                            scoreAdded = (80L - 5 * dif).toInt()
                        } else {
                            // Example: 11 days gives 30 - 1.5 = 28.5, truncated to 28. 30 days
                            // gives 0.
                            scoreAdded = (30 - 1.5f * (dif - 10)).toInt()
                        }

                        if (scoreAdded < 0 || scoreAdded > 80) {
                            scoreAdded = 0
                        }
                        item.addToScore(scoreAdded)
                    }
                }
                cursor.moveToNext()
            }
        }

        /**
         * Checks if provided number is valid.
         */
        private fun isValidNumber(number: String?): Boolean {
            // A lone "+" would pass the character loop, so it is rejected here.
            if (number == null || number == "" || number == "+") {
                return false
            }

            for (i in 0 until number.length) {
                val charAt = number[i]
                // The first character must be a digit or '+', and the rest digits, spaces or '-'.
                // "+46 70-12" passes, but "(070)" and "*100#" do not.
                if (i == 0 && !Character.isDigit(charAt) && charAt != '+' || i != 0 && !Character.isDigit(charAt) && charAt != ' ' && charAt != '-') {
                    return false
                }
            }

            return true
        }

        /**
         * Create a call log item.
         *
         * @param number Current number to access log item info.
         * @param resolver The content resolver in order to query contacts provider.
         * @return Newly created LogItem or null if contact can't be found.
         */
        private fun createLogItem(number: String, resolver: ContentResolver): LogItem? {
            //Lookup the contact for this message to get information
            //(name and photo) for presentation in the list.
            // Get the lookup uri based on the phone number.
            val lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, Uri.encode(number))
            // Query the contact, including contacts of enterprise profiles.
            val cursor = resolver.query(lookupUri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.PhoneLookup._ID), null, null, null) ?: return null

            var logItem: LogItem? = null

            try {
                // Only the first matching contact is used when several share the number.
                if (cursor.moveToFirst() && cursor.count > 0) {
                    // retrieve the contact id. This is used as identifier for the log item element.
                    var index = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)
                    val contactId = cursor.getLong(index)

                    // retrieve the display name of the selected contact.
                    index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    var displayName: String? = null
                    if (!cursor.isNull(index)) {
                        displayName = cursor.getString(index)
                    }
                    // retrieve thumbnail uri.
                    index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
                    var thumbUri: String? = null
                    if (!cursor.isNull(index)) {
                        thumbUri = cursor.getString(index)
                    }
                    // retrieve photo uri.
                    index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                    var photoUri: String? = null
                    if (!cursor.isNull(index)) {
                        photoUri = cursor.getString(index)
                    }
                    // retrieve lookup key.
                    index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)
                    var lookupKey: String? = null
                    if (!cursor.isNull(index)) {
                        lookupKey = cursor.getString(index)
                    }
                    // resolve if the id is an enterprise one.
                    val isEnterpriseId = ContactsContract.Contacts.isEnterpriseContactId(contactId)
                    // retrieve lookup uri.
                    val contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey).toString()

                    // retrieve favorite status.
                    index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.STARRED)
                    // The provider stores starred as 1, and any other value counts as not starred.
                    val isStarred = cursor.getInt(index) == 1

                    logItem = LogItem(contactId, displayName, thumbUri, photoUri,
                            contactUri, lookupKey, isStarred, isEnterpriseId, number)
                }
            } finally {
                cursor.close()
            }

            return logItem
        }

        /**
         * Read the starred contacts from contacts provider and add them in resultList.
         * NOTE: The list size will be limited to [SIZE]
         * and duplicate contacts will be removed.
         *
         * @param resolver The content provider to be used.
         * @param resultList [ArrayList] containing the previous results as sorted.
         * @return False if the query returned no starred contacts, true otherwise.
         */
        private fun addStarredContacts(resolver: ContentResolver, resultList: ArrayList<LogItem>): Boolean {
            val cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                            ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts._ID),
                    ContactsContract.Contacts.STARRED + " = ?", arrayOf("1"), null) ?: return true
            var result = true

            try {
                if (!cursor.moveToFirst()) {
                    result = false
                } else {
                    // If the scored list already holds SIZE items, no starred contact is added.
                    // onPostExecute still cuts the list to SIZE.
                    while (!cursor.isAfterLast && resultList.size < SIZE) {
                        // Phone.LOOKUP_KEY and the other Phone column names used here resolve to
                        // the same names as the Contacts columns in the projection, so the lookups
                        // find them.
                        val lookupKey: String = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY))

                        // Check for duplicates in the previous results.
                        val isDuplicate = resultList.any { lookupKey == it.lookupKey }

                        if (!isDuplicate) {
                            val displayName: String? = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))

                            // retrieve thumbnail uri.
                            var index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
                            var thumbUri: String? = null
                            if (!cursor.isNull(index)) {
                                thumbUri = cursor.getString(index)
                            }
                            // retrieve photo uri.
                            index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                            var photoUri: String? = null
                            if (!cursor.isNull(index)) {
                                photoUri = cursor.getString(index)
                            }

                            // retrieve contact id.
                            index = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
                            val contactId = cursor.getLong(index)

                            // resolve if the id is an enterprise one.
                            val isEnterpriseId = ContactsContract.Contacts.isEnterpriseContactId(contactId)

                            val contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey).toString()

                            // Create log item and add to contact list.
                            val logItem = LogItem(contactId, displayName, thumbUri, photoUri, contactUri, lookupKey, true, isEnterpriseId)
                            resultList.add(logItem)
                        }

                        cursor.moveToNext()
                    }
                }

            } finally {
                cursor.close()
            }
            return result
        }

        /**
         * Merges the log items sharing the same lookup key, summing their scores.
         *
         * @param contacts Map of contacts (HashMap with key number and values LogItems).
         */
        private fun combineDuplicates(contacts: HashMap<String, LogItem>): ArrayList<LogItem> {
            val hashMapResult = HashMap<String, LogItem>()
            val logItems = ArrayList<LogItem>(contacts.values)
            for (logItem in logItems) {
                val number = logItem.number
                // Every item here was created from a number that passed isValidNumber.
                // Starred-only items, which have no number, are added after this step.
                if (number != null && number.length > 0 && number[0] != '-') {
                    val lookupKey = logItem.lookupKey
                    // Check if this log item already exists so that contacts
                    // are not repeated in the list.
                    if (hashMapResult.containsKey(lookupKey)) {
                        val oldItem = hashMapResult[lookupKey]
                        if (oldItem != null) {
                            // The merged score is added to the item seen first as is, since it
                            // already holds any starred increase. HashMap iteration order decides
                            // which item's number and fields are kept.
                            oldItem.score += logItem.score
                        }
                    } else {
                        hashMapResult[lookupKey] = logItem
                    }
                }
            }
            return ArrayList(hashMapResult.values)
        }
    }
}
