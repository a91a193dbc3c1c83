/*
 * Renders the recently-watched row in a lazy list, with a history icon; tapping it opens the
 * listing filtered to recent items.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivizo.catalog.R

@Composable
private fun LazyItemScope.PhoneCategoriesRecentItem(
    recentCount: Int,
    actions: SunsetActions,
) {
    // recentCount fills the badge slot by position, and id and kind go to onOpenListing as null.
    CategoryRow(
        Icons.Outlined.History,
        stringResource(R.string.recent_watched),
        recentCount,
    ) { actions.onOpenListing(ListFilter.RECENT, null, null) }
}
