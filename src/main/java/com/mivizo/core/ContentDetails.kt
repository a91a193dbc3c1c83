/*
 * Pairs one catalog item with its episodes, which default to empty.
 */
package com.mivizo.core

data class ContentDetails(
    val item: CatalogItem,
    val episodes: List<Episode> = emptyList(),
)
