/*
 * Renders the top-rated row in a lazy list with a star icon and no badge; tapping opens the
 * TOP_RATED listing with null id and kind.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivizo.catalog.R

@Composable
private fun LazyItemScope.PhoneCategoriesTopRatedItem(
    actions: SunsetActions,
) {
    CategoryRow(
        Icons.Outlined.Star,
        stringResource(R.string.top_rated),
        badge = null,
    ) { actions.onOpenListing(ListFilter.TOP_RATED, null, null) }
}
