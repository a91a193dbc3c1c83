/*
 * Wraps MainViewModel.select as a function value forwarding each CatalogItem argument unchanged.
 */
package com.mivizo.app

import com.mivizo.core.CatalogItem

internal class SelectFunctionReference(private val receiver: MainViewModel) : Function1<CatalogItem, Unit> {
    override fun invoke(p1: CatalogItem): Unit = receiver.select(p1)
}
