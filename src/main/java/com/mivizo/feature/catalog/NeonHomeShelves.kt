/*
 * Builds titled home shelves from the catalog state, dropping items in adult categories before any
 * shelf is filled.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.AdultContent
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind

@Suppress("FunctionName")
internal fun neonHomeShelves(
    state: SunsetUiState,
    continueCards: List<CatalogItem>,
    trends: List<TrendRow>,
    catName: Map<String, String>,
): List<Pair<String, List<CatalogItem>>> {
    // Surfaces de inicio: excluye categorias para adultos.
    val clean = state.items.filterNot {
        // The lookup key is the kind and the category id joined by a colon.
        AdultContent.isAdultCategory(catName["${it.kind}:${it.categoryId}"] ?: "")
    }
    val rows = buildList {
        add("Recomendaciones para ti" to HomeRows.recommendations(clean, continueCards))
        addAll(HomeRows.trendShelves(clean, trends))
        add("Estrenos" to HomeRows.premieres(clean, state.categories))
        add("Series actualizadas" to HomeRows.updatedSeries(clean))
        // Movies rated 7.5 or more, with unrated ones counted as 0.0, best first, at most 20.
        add(
            "Mejor calificadas" to
                clean
                    .filter { it.kind == ContentKind.MOVIE && (it.rating ?: 0.0) >= 7.5 }
                    .sortedByDescending { it.rating }
                    .take(20),
        )
    }
    // Empty shelves are dropped, then only the first shelf of each title is kept.
    return rows.filter { it.second.isNotEmpty() }.distinctBy { it.first }
}
