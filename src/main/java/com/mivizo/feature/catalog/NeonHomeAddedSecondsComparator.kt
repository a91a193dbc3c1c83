package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

import kotlin.comparisons.compareValues

/** Orders items by `addedSeconds` descending; a missing value counts as 0. */
class NeonHomeAddedSecondsComparator : Comparator<CatalogItem> {
    /**
     * Arguments are swapped so newer items sort first.
     */
    override fun compare(a: CatalogItem, b: CatalogItem) =
        compareValues(b.addedSeconds ?: 0L, a.addedSeconds ?: 0L)
}
