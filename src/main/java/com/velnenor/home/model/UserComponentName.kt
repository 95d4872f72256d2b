/*
 * Pairs a component with the user profile it belongs to, so one app component under two users
 * counts as two distinct values. The accessors and matchers read straight through to the wrapped
 * ComponentName.
 */
package com.velnenor.home.model

import android.content.ComponentName
import android.os.UserHandle

/**
 * Pairing of ComponentName and UserHandle
 */
class UserComponentName(@JvmField val componentName: ComponentName, @JvmField val user: UserHandle) {
    /**
     * Builds the ComponentName from its package and class parts.
     */
    constructor(packageName: String, className: String, user: UserHandle)
            : this(ComponentName(packageName, className), user)

    val packageName: String
        get() = componentName.packageName

    val className: String
        get() = componentName.className

    fun hasUser(user: UserHandle): Boolean {
        return this.user == user
    }

    fun hasPackageName(packageName: String): Boolean {
        return componentName.packageName == packageName
    }

    override fun equals(other: Any?): Boolean {
        // Equal only when both the component (package and class) and the user match, which agrees
        // with hashCode below.
        return this === other || other is UserComponentName && componentName == other.componentName && user == other.user
    }

    override fun hashCode(): Int {
        // Mixes both fields with the usual 31 multiplier, so instances can act as hash map keys.
        var result = componentName.hashCode()
        result = 31 * result + user.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserComponentName(componentName=$componentName, user=$user)"
    }
}
