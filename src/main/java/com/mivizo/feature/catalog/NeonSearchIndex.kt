package com.mivizo.feature.catalog

import com.mivizo.core.AdultContent
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind

/** Search index (normalized title, item), without episodes or items of adult categories. */
internal fun SunsetUiState.neonSearchIndex(catName: Map<String, String>): List<Pair<String, CatalogItem>> {
    // Keys of categories flagged adult, compared below against each item's "kind:categoryId"
    // string.
    val adult = catName.filterValues(AdultContent::isAdultCategory).keys
    // An empty set skips building that string for every item.
    return items
        .filter { it.kind != ContentKind.EPISODE && (adult.isEmpty() || "${it.kind}:${it.categoryId}" !in adult) }
        .map { norm(it.title) to it }
}
