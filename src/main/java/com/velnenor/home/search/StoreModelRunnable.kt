/*
 * Re-stores one model's entries in the helper and notifies its listeners, but only while models
 * are still stored.
 */
package com.velnenor.home.search

import com.velnenor.home.model.Model

internal class StoreModelRunnable(
        private val helper: SearchAdapterHelper,
        private val model: Model,
        private val flags: Int) : Runnable {

    override fun run() {
        if (helper.mAreModelsStored) {
            helper.storeModel(model, flags)
            helper.notifySearchUpdateListeners()
        }
    }
}
