/*
 * Deletes one captured statistics item from the manager's storage when run as an Anko async task.
 */
package com.velnenor.home.statistics

import org.jetbrains.anko.AnkoAsyncContext

class RemoveStatisticsItemAction(
    private val manager: StatisticsManager,
    private val item: StatisticsItem
) : (AnkoAsyncContext<StatisticsManager>) -> Unit {

    /**
     * The context argument goes unused; only constructor-captured state is read.
     */
    override fun invoke(context: AnkoAsyncContext<StatisticsManager>) {
        manager.storage.deleteStatisticsItem(item)
    }
}
