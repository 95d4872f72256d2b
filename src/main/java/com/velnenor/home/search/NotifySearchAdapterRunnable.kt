/*
 * Runnable asking the search view's current adapter, if there is one, to refresh all its items.
 */
package com.velnenor.home.search

class NotifySearchAdapterRunnable : Runnable {

    override fun run() {

        val gridViewAdapter = view.getCurrentSearchAdapter()
        if (gridViewAdapter != null) {
            gridViewAdapter.notifyDataSetChanged()
        }

    }

    private val view: AppTraySearchView

    constructor(view: AppTraySearchView) {

        this.view = view

    }

}
