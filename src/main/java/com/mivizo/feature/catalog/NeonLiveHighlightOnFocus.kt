package com.mivizo.feature.catalog

import androidx.compose.runtime.MutableState
import com.mivizo.core.CatalogItem

/**
 * A click only sets the highlighted item; it never plays or previews it.
 */
@Suppress("FunctionName")
internal fun NeonLiveHighlightClick(
    ch: CatalogItem,
    highlightedDelegate: MutableState<CatalogItem?>,
): () -> Unit = { highlightedDelegate.value = ch }
