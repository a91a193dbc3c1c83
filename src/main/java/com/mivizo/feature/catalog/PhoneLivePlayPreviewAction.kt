package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem

class PhoneLivePlayPreviewAction(
    private val selected: Boolean,
    private val actions: SunsetActions,
    private val item: CatalogItem,
) : () -> Unit {
    // A selected item starts playing from the beginning; otherwise it is only previewed.
    override fun invoke() {
        // Zero is the start position passed to onPlay.
        if (selected) actions.onPlay(item, 0L) else actions.onPreview(item)
    }
}
