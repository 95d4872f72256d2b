package com.velnenor.globalsearch

/**
 * Callback for global search events.
 *
 * @param T Should be the super class of all the lists of results returned by
 * onSingleSearchModuleQueryCompleted.
 */
interface OnGlobalSearchCompletedCallback<T> {
  /**
   * Called when a module has completed its query.
   *
   * @param moduleId The id of the module.
   * @param list     The list of results found.
   */
  fun onSingleSearchModuleQueryCompleted(moduleId: Int, list: List<T>?)

  /**
   * Called when all modules have completed their query.
   */
  fun onSearchQueryCompleted()

  /**
   * Called when a module starts performing its query.
   */
  fun onSingleSearchModuleQueryStarted()
}
