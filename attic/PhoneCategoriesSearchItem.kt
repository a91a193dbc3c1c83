/*
 * Renders the search row in a lazy list, with a search icon and no badge; tapping it opens search.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivizo.catalog.R
import com.mivizo.core.ContentKind

@Composable
private fun LazyItemScope.PhoneCategoriesSearchItem(
    actions: SunsetActions,
    state: SunsetUiState,
    kind: ContentKind,
) {
    // The kind reaches onOpenSearch only when the group is ALL; for SPORTS or any other group it
    // gets null.
    CategoryRow(
        Icons.Outlined.Search,
        stringResource(R.string.search),
        badge = null,
    ) { actions.onOpenSearch(if (state.group == CategoryGroup.ALL) kind else null) }
}
