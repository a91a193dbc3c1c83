/*
 * Builds a click handler that calls onPlay with 0L when playing is true, otherwise onPreview.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

@Suppress("FunctionName")
internal fun NeonLivePlayOrPreview(
    playing: Boolean,
    actions: SunsetActions,
    ch: CatalogItem,
): () -> Unit =
    { if (playing) actions.onPlay(ch, 0L) else actions.onPreview(ch) }
