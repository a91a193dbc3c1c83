/*
 * Bundles categories and catalog items, plus a flag marking demo data.
 */
package com.mivizo.core

data class CatalogSnapshot(
    val categories: List<Category>,
    val items: List<CatalogItem>,
    val isDemo: Boolean = false,
)
