/*
 * Immutable index whose three collections all default to empty.
 */
package com.mivizo.core

data class ProgressIndex(
    val episodes: List<CatalogItem> = emptyList(),
    val series: Map<String, SeriesProgress> = emptyMap(),
    val episodeSeries: Map<String, String> = emptyMap(),
)
