/*
 * Ties a catalog item to its season and episode number.
 */
package com.mivizo.core

data class Episode(
    val item: CatalogItem,
    val season: Int,
    val number: Int,
)
