/*
 * Maps a list index to that item's key using the supplied key function.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

class PhoneLiveKey(
    private val key: (CatalogItem) -> Any,
    private val items: List<CatalogItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
