/*
 * Keys a package name to a user profile, with value equality over both fields for use in maps and
 * sets.
 */
package com.velnenor.home.model

import android.os.UserHandle

/**
 * Pairing of Package Name and UserHandle
 */
class UserPackage(@JvmField val packageName: String, @JvmField val user: UserHandle) {
    /**
     * Compares loose values without building an instance; null never matches, since both fields
     * are non-null.
     */
    fun equals(s: String?, handle:UserHandle?): Boolean {
        return packageName==s && user==handle
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is UserPackage && packageName == other.packageName && user == other.user
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + user.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserPackage(packageName=$packageName, user=$user)"
    }
}
