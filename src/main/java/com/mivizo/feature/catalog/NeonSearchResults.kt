package com.mivizo.feature.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind

/**
 * Bounds the sort. Prefix matches past the first 300 hits are never seen.
 */
private const val NEON_SEARCH_MAX_MATCH_SCAN = 300

/**
 * sortedBy is stable, so index order holds within each group. With 500 hits, 300 are sorted and 60
 * returned.
 */
private const val NEON_SEARCH_MAX_RESULTS = 60

/**
 * Filters the index by kind and substring, keeps at most 300 matches,
 * puts the titles that start with the query first, then returns 60 items.
 */
internal fun neonSearchResults(
    index: State<List<Pair<String, CatalogItem>>>,
    q: String,
    kind: MutableState<ContentKind?>,
): List<CatalogItem> =
    index.value.asSequence()
        .filter { (kind.value == null || it.second.kind == kind.value) && it.first.contains(q) }
        .take(NEON_SEARCH_MAX_MATCH_SCAN)
        .toList()
        .sortedBy { if (it.first.startsWith(q)) 0 else 1 }
        .take(NEON_SEARCH_MAX_RESULTS)
        .map { it.second }
