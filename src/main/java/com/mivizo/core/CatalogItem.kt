package com.mivizo.core

/** A normalized catalog entry. */
data class CatalogItem(
    val id: String,
    val title: String,
    val kind: ContentKind,
    val categoryId: String = "",
    val imageUrl: String? = null,
    val backdropUrl: String? = null,
    val extension: String = "",
    /** Unix seconds the provider added this item. */
    val addedSeconds: Long? = null,
    val year: String? = null,
    val plot: String? = null,
    val cast: List<String> = emptyList(),
    val genre: String? = null,
    val durationSeconds: Long? = null,
    /** TMDB id when known. */
    val tmdbId: String? = null,
    /** Trailer URL when known. */
    val trailerUrl: String? = null,
    /** Alternate names for this item. */
    val aliases: List<String> = emptyList(),
    /** Optional demo-content URI. */
    val demoUri: String? = null,
    /** Rating when known. */
    val rating: Double? = null,
) {
    /** Identity made of the kind and the id. */
    val key: String get() = "${kind.name}:$id"
}
