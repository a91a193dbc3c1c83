/*
 * Renders a settings row in danger style, whose action forwards to onLogout on the supplied
 * actions.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NeonSettingsLogoutItem(private val actions: SunsetActions) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        NSettingRow("Cerrar sesión", "Vuelve a la pantalla de acceso", danger = true, onAction = { actions.onLogout() })
    }
}
