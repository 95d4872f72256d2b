/*
 * Represents one SMS or MMS message and tells the two kinds apart from the size of the date passed
 * in. Identity is the pair of id and MMS flag: equals, hashCode and compareTo all depend on that
 * pair, while compareTo puts distinct messages newest first.
 */
package com.velnenor.globalsearch.sms

class MessageData(
        internal var addresses: ArrayList<String>,
        internal val id: Long,
        internal val threadId: Int,
        internal val sent: Boolean,
        internal var date: Long,
        internal var body: String,
        internal val mmsOnlyMissingBody: Boolean
): Comparable<MessageData> {

    // Dates before 1980-01-01 in milliseconds are taken to be given in seconds
    internal val isMms = date < 315532800000L

    /**
     * Shorter form that sets mmsOnlyMissingBody to false.
     */
    constructor(addresses: ArrayList<String>, id: Long, threadId: Int, sent: Boolean,
            date: Long, body: String): this(addresses, id, threadId, sent, date, body, false)

    /**
     * Runs after isMms is set, because initializers run in declaration order, so isMms reflects
     * the raw value. For example, 1600000000 is below the threshold, so it is flagged MMS and
     * stored as 1600000000000.
     */
    init {
        // If MMS, date is in seconds
        if (isMms) {
            date *= 1000
        }
    }

    /**
     * Returns 0 exactly when equals would be true. Otherwise a later date sorts first, then the
     * lower id, then SMS before MMS.
     */
    override fun compareTo(other: MessageData): Int {
        return when {
            (id != other.id || isMms != other.isMms) -> when {
                date != other.date -> date.compareTo(other.date) * -1
                id != other.id -> id.compareTo(other.id)
                else -> isMms.compareTo(other.isMms)
            }
            else -> 0
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is MessageData
                && id == other.id
                && isMms == other.isMms
    }

    /**
     * Hashes only the id, truncated to Int, and the MMS flag, matching equals.
     */
    override fun hashCode(): Int = (31 * (id.toInt() + 31)) + if (isMms) 1 else 0

    override fun toString() = "MessageData(addresses=$addresses, id=$id, threadId=$threadId, sent=$sent, date=$date, body=$body, mmsOnlyMissingBody=$mmsOnlyMissingBody)"

}
