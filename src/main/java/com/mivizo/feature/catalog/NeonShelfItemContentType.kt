package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

/**
 * The lookup still throws on an out-of-range index before null is returned.
 */
internal fun shelfItemContentType(items: List<CatalogItem>): (Int) -> Any? = { index ->
    // Shelf items have no content type; the item is still looked up by index.
    items[index]
    null
}
