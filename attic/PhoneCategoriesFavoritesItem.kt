/*
 * Renders the favorites row in a lazy list, with a heart outline icon; tapping it opens the
 * listing filtered to favorites.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivizo.catalog.R

@Composable
private fun LazyItemScope.PhoneCategoriesFavoritesItem(
    favoriteCount: Int,
    actions: SunsetActions,
) {
    // favoriteCount is passed positionally as the badge, while the listing call gets null id and
    // kind.
    CategoryRow(
        Icons.Outlined.FavoriteBorder,
        stringResource(R.string.favorites),
        favoriteCount,
    ) { actions.onOpenListing(ListFilter.FAVORITES, null, null) }
}
