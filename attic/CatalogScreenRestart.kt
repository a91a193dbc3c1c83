/*
 * Holds one call's arguments for the catalog screen as immutable fields. When invoked with a
 * composer and an int, it passes all of them unchanged to restartCatalogScreen, with the composer
 * and that int added last.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composer
import com.mivizo.player.PlaybackCoordinator

// Re-runs the catalog screen with its captured arguments when its scope recomposes.
class CatalogScreenRestart(
    val state: SunsetUiState,
    val actions: SunsetActions,
    val coordinator: PlaybackCoordinator,
    val enabled: Boolean,
    val onHome: () -> Unit,
    val onSettings: () -> Unit,
    val restoreFocus: Boolean,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        restartCatalogScreen(
            state, actions, coordinator, enabled, onHome, onSettings, restoreFocus, changed, defaults,
            composer, force
        )
    }
}
