/*
 * Builds one instance lazily from the first argument given to getInstance, using double-checked
 * locking on the holder.
 */
package com.velnenor.home.util

/**
 * A generic implementation of the thread safe singleton pattern.
 */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    /**
     * Volatile so a read outside the lock sees a fully published instance.
     */
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val instance = instance
        if (instance != null) {
            return instance
        }

        return synchronized(this) {
            val instance2 = this.instance
            if (instance2 != null) {
                instance2
            } else {
                val created = creator!!.invoke(arg)
                this.instance = created
                // Once created, later arguments are ignored, and clearing the creator lets
                // anything it captured be collected.
                creator = null
                created
            }
        }
    }
}
