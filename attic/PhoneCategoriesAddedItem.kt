/*
 * Renders the recently-added row in a lazy list, with an add icon and the recently added label;
 * tapping it opens the listing.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivizo.catalog.R

@Composable
private fun LazyItemScope.PhoneCategoriesAddedItem(
    actions: SunsetActions,
) {
    // No badge is shown, and id and kind are passed as null, so only the ADDED filter goes to
    // onOpenListing.
    CategoryRow(
        Icons.Outlined.AddCircleOutline,
        stringResource(R.string.recently_added),
        badge = null,
    ) { actions.onOpenListing(ListFilter.ADDED, null, null) }
}
