/*
 * Adapts a per-item content-type function into a lookup by index over a fixed item list.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

class PhoneLiveContentType(
    private val contentType: (CatalogItem) -> Any?,
    private val items: List<CatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
