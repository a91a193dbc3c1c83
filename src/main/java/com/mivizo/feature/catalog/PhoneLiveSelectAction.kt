/*
 * Binds one catalog item to actions.onSelect as a reusable no-argument callback.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

class PhoneLiveSelectAction(
    private val actions: SunsetActions,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() = actions.onSelect(item)
}
