/*
 * Turns an (index, item) key function into an index-only one by reading items[index].
 */
package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

internal fun shelfItemKey(key: (Int, CatalogItem) -> Any, items: List<CatalogItem>): (Int) -> Any =
    { index -> key(index, items[index]) }
