/*
 * Captures a shelf's title, items, UI state, open callback and first-item focus requester. Each
 * time it is invoked with a composer and an int, it replays them through restartShelf.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.mivizo.core.CatalogItem

// Re-runs the shelf with its captured arguments when its scope recomposes.
class ShelfRestart(
    val title: String,
    val items: List<CatalogItem>,
    val state: SunsetUiState,
    val openItem: (CatalogItem) -> Unit,
    val first: FocusRequester,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        restartShelf(title, items, state, openItem, first, changed, defaults, composer, force)
    }
}
