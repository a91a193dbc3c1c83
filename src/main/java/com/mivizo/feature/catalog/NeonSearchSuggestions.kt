package com.mivizo.feature.catalog

import androidx.compose.runtime.State
import com.mivizo.core.CatalogItem

/** Upper bound on the number of suggestion chips (NEON). */
private const val NEON_SEARCH_MAX_SUGGESTIONS = 9

/** Suggestions: Home's top premieres, computed over the index's items. */
internal fun neonSearchSuggestions(state: SunsetUiState, index: State<List<Pair<String, CatalogItem>>>): List<CatalogItem> =
    HomeRows.topPremieres(index.value.map { it.second }, state.categories, NEON_SEARCH_MAX_SUGGESTIONS)
