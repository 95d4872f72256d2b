/*
 * Searches device contacts whose display name matches a query and returns them as ContactEntry
 * objects. performSearch escapes LIKE wildcards and builds four prefix patterns. It then fills one
 * list, first from contacts in TopContactsManager's communication list, sorted by score, and then
 * from all contacts in localized name order. addContactIfNew skips any contact already added. The
 * constructor reads the icon size and refreshes the top contacts when contact permission is held.
 */
package com.velnenor.globalsearch.contacts

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import com.sonyericsson.home.R
import com.velnenor.globalsearch.GlobalSearchModule
import com.velnenor.home.search.entry.ContactEntry
import com.velnenor.home.util.getContactIcon

/**
 * Module to search in the contacts.
 */
class ContactsModule(private val context: Context) : GlobalSearchModule() {
  /** The required permissions for this module to be include in search.  */
  override fun getRequiredPermissions(): Array<String> = REQUIRED_PERMISSIONS

  /**
   * Get the permissions needed to search in all of the sources. These are not necessary for it to
   * be used in search results, but they give relevant suggestions.
   */
  override fun getAllPermissions(): Array<String> = ALL_PERMISSIONS

  /** the dimension value of the icon size for contacts images.  */
  private val iconSize: Int

  init {
    iconSize = context.resources.getDimensionPixelSize(R.dimen.icon_image_size)
    if (TopContactsManager.hasContactPermission(context)) {
      TopContactsManager.getInstance(context).refresh()
    }
  }

  override fun performSearch(query: String): List<Any> {
    val results = ArrayList<ContactEntry>()
    var filter = query
    // Backslashes are escaped first so the ones added for % and _ are not doubled. For example,
    // "5%_a" becomes "5\%\_a", which ESCAPE '\' matches literally.
    filter = filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    val baseContactsUri = ContactsContract.Data.CONTENT_URI.buildUpon()
        .appendQueryParameter(LIMIT_PARAM_KEY, MAX_CONTACT_RESULTS.toString()).build()
    // Patterns in SELECTION order: the name starts with the filter, a later word starts with it,
    // the name starts with a quote then the filter, or a later word does. For "an" these are
    // "an%", "% an%", "\"an%", "% \"an%".
    val baseSelectionArgs = arrayOf(filter + "%", "% " + filter + "%", "\"" + filter + "%",
        "% \"" + filter + "%")

    performSearchTopContacts(baseContactsUri, baseSelectionArgs, results)
    performSearchAllContacts(baseContactsUri, baseSelectionArgs, results)

    return results
  }

  private fun performSearchTopContacts(baseContactsUri: Uri,
                                       baseSelectionArgs: Array<String>,
                                       results: MutableList<ContactEntry>) {
    val topContacts = TopContactsManager.getInstance(context)
    val topContactsList = topContacts.communicationList

    // With no ids there is nothing to restrict to, so the top-contacts query is skipped.
    if (topContactsList.size() <= 0) {
      return
    }

    // For ids 12 and 34 this builds "(SELECTION) AND contact_id IN (12,34)". The parentheses make
    // the OR chain bind before AND.
    val args = StringBuilder(SELECTION_TOP_CONTACTS_START)
    val size = topContactsList.size()
    for (i in 0 until size) {
      if (i != 0) {
        args.append(",")
      }
      args.append(topContactsList.keyAt(i))
    }
    args.append(")")

    context.contentResolver.query(baseContactsUri, PROJECTION, args.toString(),
        baseSelectionArgs, null)?.use {
      val maxTopResults = Math.min(it.count, MAX_TOP_CONTACT_RESULTS)
      it.moveToFirst()
      // Data rows can repeat a contact, and a duplicate adds nothing to results, so the loop keeps
      // reading until the cap or the cursor's end.
      while (!it.isAfterLast && results.size < maxTopResults) {
        val contactId = it.getLong(it.getColumnIndexOrThrow(Data.CONTACT_ID))
        // The score is null when the row's contact is not in the list; such rows are skipped.
        val score = topContactsList[contactId]
        if (score != null) {
          addContactIfNew(it, contactId, results, score.score)
        }
        it.moveToNext()
      }
      if (results.size > 1) {
        // Only top-contact entries are in the list here, so they are sorted with the highest score
        // first.
        results.sortWith(Comparator { entryA, entryB -> compareValues(entryB.score, entryA.score) })
      }
    }
  }

  private fun performSearchAllContacts(baseContactsUri: Uri,
                                       baseSelectionArgs: Array<String>,
                                       results: MutableList<ContactEntry>) {
    context.contentResolver.query(baseContactsUri, PROJECTION, SELECTION,
        baseSelectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
    )?.use {
      // results already holds the top hits. If the top pass gave 4 and this cursor has 10 rows,
      // the cap is 6, so at most 2 more are added; with 6 or more top hits, none are added.
      val maxResults = Math.min(it.count, MAX_ALL_CONTACT_RESULTS)
      it.moveToFirst()
      while (!it.isAfterLast && results.size < maxResults) {
        addContactIfNew(it,
            it.getLong(it.getColumnIndexOrThrow(Data.CONTACT_ID)),
            results, 0)
        it.moveToNext()
      }
    }
  }

  private fun addContactIfNew(cursor: Cursor, contactId: Long,
                              results: MutableList<ContactEntry>, score: Int) {
    val contactUri = ContentUris.withAppendedId(
        ContactsContract.Contacts.CONTENT_URI, contactId)
    // A linear scan by contact Uri keeps each contact once across both passes.
    if (results.none { it.contactUri == contactUri }) {
      val name: String = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME))
      val photoIndex = cursor.getColumnIndexOrThrow(Contacts.PHOTO_URI)
      val iconUri = if (cursor.isNull(photoIndex)) null else cursor.getString(
          photoIndex)
      val icon = getContactIcon(context, iconUri, name, iconSize)
      val entry = ContactEntry(contactUri, name, icon, score)
      results.add(entry)
    }
  }

  override fun getModuleId(): Int {
    // Id 0 identifies this module's results in GlobalSearchResult.
    return 0
  }

  companion object {

    private val LIMIT_PARAM_KEY = "limit"

    private const val MAX_CONTACT_RESULTS = 20

    private const val MAX_TOP_CONTACT_RESULTS = 20

    private const val MAX_ALL_CONTACT_RESULTS = 6

    private val PROJECTION = arrayOf(
        Contacts.DISPLAY_NAME,
        Data.CONTACT_ID,
        Contacts.PHOTO_URI
    )

    private val REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.READ_CONTACTS
    )

    /**
     * READ_CONTACTS is spread in so this array is a superset of REQUIRED_PERMISSIONS.
     */
    private val ALL_PERMISSIONS = arrayOf(
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_SMS,
        *REQUIRED_PERMISSIONS
    )

    // Match either on the beginning of a word, any word after the beginning or a quoted string
    // after the beginning of a word.
    private val QUERY_PART = "OR display_name LIKE ? ESCAPE '\\' "

    // One LIKE part per selection argument.
    private const val NUMBER_OF_QUERY_PARTS = 4

    private val SELECTION: String
    private val SELECTION_TOP_CONTACTS_START: String

    init {
      // This gives one plain clause and three OR clauses: four ? placeholders, bound in order to
      // the four patterns in baseSelectionArgs.
      SELECTION = "display_name LIKE ? ESCAPE '\\' " + QUERY_PART.repeat(NUMBER_OF_QUERY_PARTS - 1)
      SELECTION_TOP_CONTACTS_START = "($SELECTION) AND " + Data.CONTACT_ID + " IN ("
    }
  }
}
