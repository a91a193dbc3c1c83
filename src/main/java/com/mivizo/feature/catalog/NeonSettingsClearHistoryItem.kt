/*
 * Settings row, used as a lazy list item, that clears the watch history through SunsetActions and
 * then shows a fixed notice.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Ajuste "Borrar historial": limpia el historial de "Continuar viendo". */
class NeonSettingsClearHistoryItem(
    private val actions: SunsetActions,
    private val onNotice: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
override fun invoke(scope: LazyItemScope) {
        // Remembered per actions and onNotice, so the row keeps the same click lambda until either
        // one changes.
        val action = remember(actions, onNotice) {
            {
                actions.onClearHistory()
                onNotice("Historial borrado.")
            }
        }
        NSettingRow(label = "Borrar historial", value = "Quita \"Continuar viendo\"", onAction = action)
    }
}
