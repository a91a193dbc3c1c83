/*
 * Pairs a series with one episode and its watch progress; next defaults to false.
 */
package com.mivizo.core

data class SeriesProgress(
    val seriesKey: String,
    val series: CatalogItem,
    val episode: Episode,
    val progress: WatchProgress,
    val next: Boolean = false,
)
