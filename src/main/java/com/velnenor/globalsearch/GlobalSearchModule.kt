package com.velnenor.globalsearch

/**
 * A module in the Global Search.
 */
abstract class GlobalSearchModule {

    /**
     * Gets the global search module id.
     *
     * @return The search module id.
     */
    abstract fun getModuleId(): Int

    /**
     * Performs the global search and returns the result.
     *
     * @param query The search query.
     * @return The found entries.
     */
    abstract fun performSearch(query: String): List<Any>

    /**
     * Gets the permissions that the search module needs.
     *
     * @return The required permissions
     */
    abstract fun getRequiredPermissions(): Array<String>

    /**
     * Gets the all permissions that the module needs to be able to search all areas.
     *
     * @return The all permissions
     */
    abstract fun getAllPermissions(): Array<String>
}
