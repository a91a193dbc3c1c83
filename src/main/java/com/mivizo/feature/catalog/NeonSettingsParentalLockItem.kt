/*
 * Renders the parental-lock toggle row, with the given FocusRequester attached to it. Its subtitle
 * and its third argument both follow state.parentalLock.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

class NeonSettingsParentalLockItem(private val state: SunsetUiState, private val first: FocusRequester, private val actions: SunsetActions) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // The action passes the negated current value, so true leads to onParentalLock(false).
        // Nothing here changes state, so the row only redraws when a new state is supplied.
        NSettingRow(
                        "Bloqueo Parental",
                        if (state.parentalLock) "Adultos (+18) pide PIN y no aparece en el resto de la app" else "Desactivado",
                        state.parentalLock,
                        focusRequester = first, onAction = { actions.onParentalLock(!state.parentalLock) },
                    )
    }
}
