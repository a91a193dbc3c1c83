package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

/** A pending target item together with its index. */
class Pending(val target: CatalogItem, val index: Int)
