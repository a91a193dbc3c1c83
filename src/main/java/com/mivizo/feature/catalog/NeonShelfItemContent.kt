/*
 * Builds the per-index item lambda for a lazy shelf row. Each index reads its item, checks whether
 * item.key is in state.favorites, gets its watched fraction and renders a 150 dp wide poster.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.mivizo.core.CatalogItem

/**
 * Only index 0 gets first; for example, index 3 passes null. Clicking a poster calls openItem with
 * that poster's item.
 */
internal fun shelfItemContent(
    items: List<CatalogItem>,
    state: SunsetUiState,
    openItem: (CatalogItem) -> Unit,
    first: FocusRequester?,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val inList = item.key in state.favorites
    NPoster(item, inList, state.watchedFractionOf(item), { openItem(item) }, Modifier.width(150.dp), if (index == 0) first else null)
}
