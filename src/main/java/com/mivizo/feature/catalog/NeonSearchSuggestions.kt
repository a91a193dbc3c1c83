package com.mivizo.feature.catalog

import androidx.compose.runtime.State
import com.mivizo.core.CatalogItem

/** Nombre borné de chips de suggestion (NEON). */
private const val NEON_SEARCH_MAX_SUGGESTIONS = 9

/** Suggestions : premières de l’accueil calculées sur les items de l’index. */
internal fun neonSearchSuggestions(state: SunsetUiState, index: State<List<Pair<String, CatalogItem>>>): List<CatalogItem> =
    HomeRows.topPremieres(index.value.map { it.second }, state.categories, NEON_SEARCH_MAX_SUGGESTIONS)
