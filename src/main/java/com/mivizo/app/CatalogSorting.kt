/*
 * Orders the categories and items of a raw catalog snapshot, applying the live order first and
 * then the month-based movie order, and returns the result with its adult-content keys and the
 * count of items those keys match.
 */
package com.mivizo.app

import com.mivizo.core.AdultContent
import com.mivizo.core.CatalogSnapshot
import com.mivizo.core.LiveCategoryOrder
import com.mivizo.core.MovieCategoryOrder

import java.util.Calendar

internal fun sortCatalog(rawCatalog: CatalogSnapshot): Triple<CatalogSnapshot, Set<String>, Int> {
    // Calendar.MONTH counts from zero, so March yields 2 and month becomes 3.
    val month = Calendar.getInstance().get(Calendar.MONTH) + 1
    val seed = LiveCategoryOrder.sort(rawCatalog.categories)
    val categories = MovieCategoryOrder.sort(seed, month)
    val liveVisible = LiveCategoryOrder.sortItems(
        rawCatalog.items,
        categories,
        LiveCategoryOrder.hiddenIds(rawCatalog.categories)
    )
    val sortedItems = MovieCategoryOrder.sortItems(liveVisible, categories)
    val catalog = rawCatalog.copy(categories = categories, items = sortedItems)
    val keys = AdultContent.keys(categories)
    val hidden = if (keys.isEmpty()) 0 else catalog.items.count { AdultContent.isAdult(it, keys) }
    return Triple(catalog, keys, hidden)
}
