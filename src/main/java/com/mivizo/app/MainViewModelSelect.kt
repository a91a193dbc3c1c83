/*
 * Loads the details of a selected catalog item, plus the program guide for live items when there
 * is an account. The results are stored only if the same item is still selected in the same
 * selection generation. When the loaded details carry a changed version of the item, the matching
 * entry in the item list is replaced and filter() runs again. Failures are reported only while the
 * selection is still current, and cancellation is rethrown.
 */
package com.mivizo.app

import com.mivizo.core.Account
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentDetails
import com.mivizo.core.ContentKind

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.applySelection(
    account: Account?,
    item: CatalogItem,
    selectionGeneration: Int
) {
    fun failIfSelected(error: Exception) {
        if (selectionGeneration != generation || mutableState.value.selectedDetails?.item?.key != item.key) return
        mutableState.update { it.copy(detailsLoading = false) }
        fail(error)
    }
    try {
        // With no account, the details are just the bare item wrapped in ContentDetails.
        val details = account?.let { repository.details(it, item) } ?: ContentDetails(item)
        val guide = if (account != null && item.kind == ContentKind.LIVE) {
            repository.epg(account, item)
        } else {
            emptyList()
        }
        // Ignore the result if another item was selected meanwhile
        if (selectionGeneration != generation || mutableState.value.selectedDetails?.item?.key != item.key) return
        val enriched = details.item
        val sourceUnchanged = enriched == item
        var itemsChanged = false
        mutableState.update { current ->
            val index = if (sourceUnchanged) {
                -1
            } else {
                current.items.indexOfFirst { it.kind == enriched.kind && it.id == enriched.id }
            }
            // The update lambda may run more than once under contention, so itemsChanged reflects
            // the run whose result was stored.
            itemsChanged = index >= 0 && current.items[index] != enriched
            val nextItems = if (itemsChanged) {
                current.items.toMutableList().also { list -> list[index] = enriched }
            } else {
                current.items
            }
            current.copy(
                selectedDetails = details,
                detailsLoading = false,
                epg = guide,
                items = nextItems
            )
        }
        if (itemsChanged) filter()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failIfSelected(e)
    }
}
