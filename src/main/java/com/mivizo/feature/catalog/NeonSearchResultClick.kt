package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

/** Click handler for a search result: opens [item]. */
internal fun neonSearchResultClick(
    onOpen: (CatalogItem) -> Unit,
    item: CatalogItem,
): () -> Unit = { onOpen(item) }
