/*
 * Holds one contact's address, id, name, optional icon URI and a replaceable icon bitmap.
 * Equality, hashing and the text form all cover every one of these fields, so two instances match
 * only when each value matches, including the current bitmap.
 */
package com.velnenor.globalsearch.sms

import android.graphics.Bitmap

class ContactInfo(
        private val address: String,
        private val id: Long,
        internal val name: String,
        internal val iconUri: String?,
        internal var icon: Bitmap?) {

    override fun equals(other: Any?): Boolean {
        return this === other || other is ContactInfo
                && address == other.address
                && id == other.id
                && name == other.name
                && iconUri == other.iconUri
                && icon == other.icon
    }

    /**
     * Uses the usual multiply-by-31 scheme. The Long id is folded to an Int by xoring its high and
     * low halves, and a null icon URI or bitmap adds 0. Because icon is a var, assigning it
     * changes the hash.
     */
    override fun hashCode() = ((((address.hashCode() * 31 + (id xor (id ushr 32)).toInt()) * 31 + name.hashCode()) * 31 + (iconUri?.hashCode()
            ?: 0)) * 31 + (icon?.hashCode() ?: 0))

    override fun toString() = "ContactInfo(address=$address, id=$id, name=$name, iconUri=$iconUri, icon=$icon)"
}
