package com.mivizo.feature.catalog

import androidx.compose.runtime.MutableState
import com.mivizo.core.CatalogItem

/**
 * Focus only sets the highlighted item; it never plays or previews it.
 */
@Suppress("FunctionName")
internal fun NeonLiveHighlightOnFocus(
    ch: CatalogItem,
    highlighted: MutableState<CatalogItem?>,
): () -> Unit = { highlighted.value = ch }
