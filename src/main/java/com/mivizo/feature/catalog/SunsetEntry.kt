package com.mivizo.feature.catalog

import android.app.Activity
import androidx.compose.runtime.Composable
import com.mivizo.app.AppUpdater
import com.mivizo.app.UpdateScreen
import com.mivizo.app.UpdateState
import com.mivizo.player.PlaybackCoordinator

/**
 * Raíz de la app: la pantalla de actualización mientras se ofrece una, si no el login sin cuenta
 * (y fuera del modo demo), si no el shell de TV o el táctil. El intro, el PIN, el selector de
 * paneles, el reproductor y el tráiler van encima (los pone MainActivity).
 */
@Composable
fun SunsetEntry(
    state: SunsetUiState,
    actions: SunsetActions,
    update: UpdateState,
    updater: AppUpdater,
    activity: Activity,
    coordinator: PlaybackCoordinator,
    playerVisible: Boolean,
    pipMode: Boolean,
    introPlays: Boolean,
    isTv: Boolean,
) {
    // En ventana flotante solo se ve el reproductor.
    if (pipMode) return
    // Branch order matters. An offered update beats the login, and the login beats both shells.
    // While the intro plays, an account-less, non-demo user sees the login instead of the update.
    when {
        // La actualización espera a que acabe el intro.
        update.info != null && !introPlays -> UpdateScreen(updater, activity, onExit = activity::finish)
        // A demo session reaches a shell even without an account.
        state.account == null && !state.isDemo ->
            if (isTv) NeonLoginScreen(state, actions) else PhoneLoginScreen(state, actions)
        isTv -> NeonShell(state, actions, coordinator, playerVisible)
        else -> PhoneShell(state, actions, coordinator, playerVisible)
    }
}
