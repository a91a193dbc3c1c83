/*
 * Fills gaps in freshly fetched catalog items with stored detail metadata looked up by item key.
 * Each merged item then passes through MetadataSanitizer with the credentials.
 */
package com.mivizo.data.provider

import com.mivizo.core.CatalogItem
import com.mivizo.core.ProviderCredentials

object ConfirmedMetadata {
    fun merge(fresh: List<CatalogItem>, details: Map<String, CatalogItem>, credentials: ProviderCredentials): List<CatalogItem> = fresh.map { next ->
        val detail = details[next.key] ?: return@map next
        // A detail is used only if id and kind match and the TMDB ids do not conflict; a null on
        // either side counts as no conflict.
        if (detail.id != next.id || detail.kind != next.kind || (detail.tmdbId != null && next.tmdbId != null && detail.tmdbId != next.tmdbId)) return@map next
        // Fresh non-null values win, and aliases become the union with duplicates removed.
        MetadataSanitizer.item(
            next.copy(
                imageUrl = next.imageUrl ?: detail.imageUrl,
                backdropUrl = next.backdropUrl ?: detail.backdropUrl,
                year = next.year ?: detail.year,
                plot = next.plot ?: detail.plot,
                cast = next.cast.ifEmpty { detail.cast },
                genre = next.genre ?: detail.genre,
                durationSeconds = next.durationSeconds ?: detail.durationSeconds,
                tmdbId = next.tmdbId ?: detail.tmdbId,
                trailerUrl = next.trailerUrl ?: detail.trailerUrl,
                aliases = (next.aliases + detail.aliases).distinct(),
            ),
            credentials,
        )
    }
}
