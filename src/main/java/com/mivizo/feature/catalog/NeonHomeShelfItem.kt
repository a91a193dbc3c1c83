/*
 * Renders one home shelf by handing its title, items, UI state and open action to NShelf.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

import com.mivizo.core.CatalogItem

class NeonHomeShelfItem(
    private val title: String,
    private val list: List<CatalogItem>,
    private val state: SunsetUiState,
    private val openItem: (CatalogItem) -> Unit,
    private val si: Int,
    private val firstRow: String,
    private val first: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only the shelf at index 0, when firstRow is "shelf", gets the first focus requester;
        // every other shelf passes null.
        NShelf(title, list, state, openItem, if (si == 0 && firstRow == "shelf") first else null)
    }
}
