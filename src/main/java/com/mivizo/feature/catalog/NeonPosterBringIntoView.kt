package com.mivizo.feature.catalog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.CoroutineScope

// Scrolls the poster into view; a failed request is ignored.
@OptIn(ExperimentalFoundationApi::class)
internal fun bringPosterIntoView(bring: BringIntoViewRequester): suspend CoroutineScope.() -> Unit = {
    runCatching { bring.bringIntoView() }
}
