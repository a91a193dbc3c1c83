/*
 * Wraps one category as a no-argument callback that opens the listing filtered to that category's
 * id and kind.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.Category

private class PhoneCategoriesCategoryAction(
    private val actions: SunsetActions,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        actions.onOpenListing(ListFilter.CATEGORY, category.id, category.kind)
    }
}
