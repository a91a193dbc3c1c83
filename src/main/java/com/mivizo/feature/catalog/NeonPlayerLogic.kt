package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind

/**
 * Pure zap-list logic: which items prev/next can move through from the current item.
 */
internal object NeonPlayerLogic {

    fun zapList(state: SunsetUiState, currentKey: String): List<CatalogItem> {
        // Prefer the visible live channels when they contain the current item.
        val visibleLive = state.visibleItems.filter { it.kind == ContentKind.LIVE }
        // The visible live list wins only when it holds the current key, so zapping stays within
        // what the user sees.
        if (visibleLive.any { it.key == currentKey }) return visibleLive
        // Otherwise the full live list if it contains the current item, else just the current item
        // (from the loaded items, or the preview item).
        return state.liveItems?.takeIf { items -> items.any { it.key == currentKey } }
            ?: state.items.firstOrNull { it.key == currentKey }?.let { listOf(it) }
            ?: state.previewItem?.takeIf { it.key == currentKey }?.let { listOf(it) }
            ?: emptyList()
    }

    /** Wrapping zap index, safe for a transient empty list. */
    fun zapIndex(size: Int, index: Int, delta: Int): Int =
        if (size <= 0) 0 else Math.floorMod(index + delta, size)

    /** Formats a duration as `H:MM:SS`, or `M:SS` under an hour. */
    fun hms(ms: Long): String {
        // Negative durations clamp to zero; sub-second remainders are truncated, so 59_999 ms
        // shows as 0:59.
        val total = (ms / 1000).coerceAtLeast(0)
        // Example: 3_725_000 ms is 3725 s, formatted as 1:02:05; 125_000 ms gives 2:05.
        return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
        else "%d:%02d".format(total / 60, total % 60)
    }
}
