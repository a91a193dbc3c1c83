/*
 * Settings row that asks SunsetActions to refresh the catalog and then shows a progress notice
 * through onNotice.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Ajuste "Actualizar catálogo": vuelve a descargar el catálogo. */
class NeonSettingsRefreshItem(
    private val actions: SunsetActions,
    private val onNotice: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
override fun invoke(scope: LazyItemScope) {
        // The remembered lambda, keyed on actions and onNotice, only forwards both to the
        // companion helper.
        val action = remember(actions, onNotice) { { refreshCatalog(actions, onNotice) } }
        NSettingRow(
            label = "Actualizar catálogo",
            value = "Descarga de nuevo canales, películas y series",
            onAction = action,
        )
    }

    private companion object {
        fun refreshCatalog(actions: SunsetActions, onNotice: (String) -> Unit) {
            // The notice is sent right after onRefresh returns; no outcome of the refresh is
            // checked before it.
            actions.onRefresh()
            onNotice("Actualizando catálogo…")
        }
    }
}
