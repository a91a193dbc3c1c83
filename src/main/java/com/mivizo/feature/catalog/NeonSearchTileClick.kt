package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

/** Click handler for a search tile: opens [item]. */
internal fun neonSearchTileClick(
    onOpen: (CatalogItem) -> Unit,
    item: CatalogItem,
): () -> Unit = { onOpen(item) }
