/*
 * Renders one lazy-list row for the whole current group, badged with groupTotal; tapping opens the
 * CATEGORY listing with null id and kind.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivizo.catalog.R

@Composable
private fun LazyItemScope.PhoneCategoriesGroupItem(
    state: SunsetUiState,
    groupTotal: Int,
    actions: SunsetActions,
) {
    // Only SPORTS counts as sports; any other group, ALL included, gets the block icon and the
    // all-adults label.
    val sports = state.group == CategoryGroup.SPORTS
    val icon = if (sports) Icons.Outlined.EmojiEvents else Icons.Outlined.Block
    CategoryRow(
        icon,
        stringResource(if (sports) R.string.all_sports else R.string.all_adults),
        groupTotal,
    ) { actions.onOpenListing(ListFilter.CATEGORY, null, null) }
}
