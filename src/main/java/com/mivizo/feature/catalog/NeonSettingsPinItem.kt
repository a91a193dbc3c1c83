/*
 * Renders a chevron row for the parental-lock PIN. Its subtitle says change or set depending on
 * state.hasPin, and in both cases the action calls onChangePin with no arguments.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NeonSettingsPinItem(private val state: SunsetUiState, private val actions: SunsetActions) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        NSettingRow(
                        "PIN de Bloqueo Parental",
                        if (state.hasPin) "Cambiar el PIN" else "Establecer el PIN",
                        chevron = true, onAction = { actions.onChangePin() },
                    )
    }
}
