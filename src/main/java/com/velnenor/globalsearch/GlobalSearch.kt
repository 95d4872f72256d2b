/*
 * Runs one query through a list of search modules, one after another, on an AsyncTask and reports
 * progress to a single callback. For each module, doInBackground posts a start notice to the main
 * thread and publishes the module's results as progress. onProgressUpdate passes those results on,
 * and onPostExecute reports that the whole search is done. The outer class keeps the current task
 * so it can be cancelled.
 */
package com.velnenor.globalsearch

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.velnenor.home.statistics.TrackingUtil
import com.velnenor.home.util.ThreadUtils

/**
 * Class for searching with several global search modules.
 */
class GlobalSearch {
  internal var currentSearchTask: SearchTask? = null

  /**
   * Interrupts the ongoing search task if there is one.
   */
  fun cancelOngoingSearchTask() {
    // cancel(true) also interrupts the worker thread if it is running. AsyncTask then calls
    // onCancelled instead of onPostExecute, so onSearchQueryCompleted is not reported.
    currentSearchTask?.cancel(true)
    currentSearchTask = null
  }

  class SearchTask(private val query: String,
                             private val searchModules: List<GlobalSearchModule>,
                             searchCompletedCallback: OnGlobalSearchCompletedCallback<*>)
      : AsyncTask<Unit, SearchTask.GlobalSearchResult, Unit>() {
    val callback: OnGlobalSearchCompletedCallback<Any>
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    init {
      // The cast is sound only if the callback's T is a supertype of every module's result
      // elements.
      @Suppress("UNCHECKED_CAST")
      callback = searchCompletedCallback as OnGlobalSearchCompletedCallback<Any>
    }

    override fun doInBackground(vararg params: Unit): Unit {
      for (searchResultModule in searchModules) {
        // Cancellation is checked between modules, so a module that is already searching finishes
        // first.
        if (isCancelled) {
          break
        }
        mainThreadHandler.post { callback.onSingleSearchModuleQueryStarted() }
        try {
          publishProgress(GlobalSearchResult(searchResultModule.getModuleId(),
              searchResultModule.performSearch(query)))
        } catch (e: RuntimeException) {
          // A failing module publishes nothing; if this call returns, the loop continues with the
          // next module.
          TrackingUtil.trackOrThrowDebugException(e)
        }
      }
    }

    override fun onProgressUpdate(vararg values: GlobalSearchResult) {
      // Checked again because a result published before cancel can still arrive afterwards.
      if (!isCancelled) {
        // Each publishProgress call passes exactly one result.
        val result = values.first()
        callback.onSingleSearchModuleQueryCompleted(result.moduleId,
            result.searchResults)
      }
    }

    override fun onPostExecute(empty: Unit?) {
      callback.onSearchQueryCompleted()
    }

    class GlobalSearchResult(val moduleId: Int, val searchResults: List<Any>)
  }

  companion object {
    internal val executor = ThreadUtils.createTimeOutSingleThreadExecutor("GlobalSearch")
  }
}
