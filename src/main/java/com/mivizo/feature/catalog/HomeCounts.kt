package com.mivizo.feature.catalog

/**
 * Cuántas categorías hay por sección en el inicio, incluidas las de deportes y
 * las adultas separadas por tipo de contenido.
 */
data class HomeCounts(
    val live: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val sports: Int = 0,
    val adultLive: Int = 0,
    val adultMovies: Int = 0,
    val adultSeries: Int = 0,
) {
    /** Total de categorías adultas. */
    val adult: Int get() = adultLive + adultMovies + adultSeries
}
