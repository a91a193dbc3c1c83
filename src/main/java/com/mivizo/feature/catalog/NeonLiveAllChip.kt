package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.NeonLiveAllChip(state: SunsetUiState, actions: SunsetActions) {
    NChip(
        "Todos",
        state.categoryId == null,
        remember(actions) { { actions.onCategory(null) } },
    )
}
