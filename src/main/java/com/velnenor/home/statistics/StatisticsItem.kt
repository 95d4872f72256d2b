package com.velnenor.home.statistics

import android.os.UserHandle

/**
 * An statistics item with information about what it contains and a
 * statistical entry containing the number of times the container has been launched.
 */
data class StatisticsItem (@JvmField val packageName: String, @JvmField val className: String, @JvmField val user: UserHandle?, @JvmField var startCount: Int) {

    /**
     * A new item starts with a zero count.
     */
    constructor(packageName: String, className: String, user: UserHandle?) :
    this(packageName, className, user, 0)
}
