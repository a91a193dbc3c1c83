/*
 * Builds the main screen's lists from one state snapshot: the searched section list, up to 12
 * featured items, up to 12 resume entries and the live channels. The adult keys, episode items and
 * series map are read once on the caller's context, and the work then runs on Default. The four
 * results go back as a list whose order fixes what each index means in the final state update.
 */
package com.mivizo.app

import com.mivizo.core.AdultContent
import com.mivizo.core.ContentKind
import com.mivizo.core.Progress
import com.mivizo.feature.catalog.SunsetSection
import com.mivizo.feature.catalog.SunsetUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Recomputes the visible [items] when the catalog, category or query change.
 *
 * The adult-filtered base list and its groupings are kept in a
 * [MainViewModel.FilterCache] that is rebuilt on the Default dispatcher only
 * when the catalog or the adult keys change.
 */
internal suspend fun MainViewModel.applyFilter(snapshot: SunsetUiState) {
    // Short debounce while a query is being typed.
    if (snapshot.query.isNotBlank()) delay(100)
    // Taking these values once up front means all the background work uses one consistent set,
    // even if the properties are reassigned while it runs.
    val keys = adultKeys
    val episodes = episodeProgressItems
    val series = episodeSeries
    val computed =
        withContext(Dispatchers.Default) {
                val cache =
                    filterCache?.takeIf {
                        // Uses reference equality, so the cache is reused only for the very same
                        // list and key instances. A new but equal list still rebuilds it.
                        it.items === snapshot.items && it.keys === keys
                    }
                        ?: run {
                            val base =
                                if (keys.isEmpty()) {
                                    snapshot.items
                                } else {
                                    snapshot.items.filterNot { AdultContent.isAdult(it, keys) }
                                }
                            // Checks between the costly passes, so a cancelled job throws here
                            // instead of finishing work that would be discarded.
                            ensureActive()
                            val byKind = base.groupBy { it.kind }
                            ensureActive()
                            // Built from the unfiltered items, so adult items can still be looked
                            // up by key. Resume entries are screened against the adult keys later.
                            val byKey = snapshot.items.associateBy { it.key }
                            MainViewModel.FilterCache(snapshot.items, keys, base, byKind.toMutableMap(), byKey.toMutableMap())
                                .also { filterCache = it }
                        }

                ensureActive()
                val base = cache.base
                // Episode entries take precedence over catalog entries with the same key.
                val episodeByKey = episodes.associateBy { it.key }
                val byKey = { key: String -> episodeByKey[key] ?: cache.byKey[key] }

                val forSection =
                    when (snapshot.section) {
                        // Filters the full list rather than base, because base already has the
                        // adult items removed.
                        SunsetSection.ADULT -> snapshot.items.filter { AdultContent.isAdult(it, keys) }
                        // byKind is grouped from base, so these sections never contain adult
                        // items.
                        SunsetSection.LIVE -> cache.byKind[ContentKind.LIVE].orEmpty()
                        SunsetSection.MOVIES -> cache.byKind[ContentKind.MOVIE].orEmpty()
                        SunsetSection.SERIES -> cache.byKind[ContentKind.SERIES].orEmpty()
                        SunsetSection.FAVORITES ->
                            base.filter {
                                it.key in snapshot.favorites
                            }
                        else -> base
                    }
                val filtered =
                    if (snapshot.categoryId != null) {
                        forSection.filter { it.categoryId == snapshot.categoryId }
                    } else {
                        forSection
                    }
                ensureActive()

                val results = LocalSearch.filter(filtered, snapshot.query)
                // Featured items are the first 12 non-live entries in base order. The sequence
                // stops scanning once 12 are found.
                val newItems = base.asSequence().filter { it.kind != ContentKind.LIVE }.take(12).toList()
                val progressItems =
                    snapshot.progress
                        .filter(Progress::isResumable)
                        .sortedByDescending { it.updatedAtMs }
                        .mapNotNull { byKey(it.key) }
                        .filterNot { item ->
                            keys.isNotEmpty() &&
                                (
                                    AdultContent.isAdult(item, keys) ||
                                        series[item.key]
                                            ?.let(byKey)
                                            ?.let { parent -> AdultContent.isAdult(parent, keys) } == true
                                )
                        }.take(12)
                val liveChannels = cache.byKind[ContentKind.LIVE].orEmpty()

                // Indices 0 to 3 are read in this order by the update below.
                listOf(results, newItems, progressItems, liveChannels)
            }
    // A single atomic update changes all four lists and the section and category together.
    mutableState.update { current ->
        current.copy(
            visibleItems = computed[0],
            visibleSection = snapshot.section,
            visibleCategoryId = snapshot.categoryId,
            featuredItems = computed[1],
            continueItems = computed[2],
            liveItems = computed[3],
        )
    }
}
