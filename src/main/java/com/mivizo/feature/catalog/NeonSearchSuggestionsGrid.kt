/*
 * Fills a lazy grid with suggestion posters, reading each item's favorite status (its key in the
 * favorites set) and watched fraction from the shared UI state.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.remember
import com.mivizo.core.CatalogItem

/** Suggestions grid: one NEON poster per item, with favorite and progress. */
internal fun LazyGridScope.neonSearchSuggestionsGrid(
    items: List<CatalogItem>,
    key: (Int, CatalogItem) -> Any,
    state: SunsetUiState,
    onOpen: (CatalogItem) -> Unit,
) {
    // Cells are keyed by the caller's key function, and each handler from neonSearchTileClick is
    // remembered on onOpen and item, so recomposition reuses it until either changes.
    itemsIndexed(items, key = key) { _, item ->
        NPoster(
            item,
            state.favorites.contains(item.key),
            state.watchedFractionOf(item),
            remember(onOpen, item) { neonSearchTileClick(onOpen, item) },
        )
    }
}
