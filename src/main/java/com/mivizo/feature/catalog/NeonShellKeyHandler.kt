package com.mivizo.feature.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Manejador de teclas del shell: el botón atrás llama a onBack al soltarse tras haberse
 * pulsado, salvo con una capa modal abierta; la tecla de menú lleva el foco al riel
 * cuando no hay modal, overlay ni detalle abiertos.
 */
class NeonShellKeyHandler(
    private val modal: Boolean,
    private val backArmed: BooleanArray,
    private val onBack: () -> Unit,
    private val focusRail: () -> Unit,
    private val overlayState: MutableState<NOverlay>,
    private val detailState: MutableState<*>,
) : (KeyEvent) -> Boolean {
    /**
     * Back is consumed unless a modal is open: then it goes on to the activity, which closes the
     * modal (the player keeps no focus of its own).
     */
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            event.key == Key.Back -> {
                if (modal) {
                    // Disarming while a modal is open stops a press that began in the modal from
                    // firing onBack after it closes.
                    backArmed[0] = false
                } else if (event.type == KeyEventType.KeyDown) {
                    backArmed[0] = true
                } else if (event.type == KeyEventType.KeyUp && backArmed[0]) {
                    backArmed[0] = false
                    onBack()
                }
                !modal
            }
            // Menu falls through unhandled when any overlay or detail is open, leaving it to other
            // handlers.
            event.key == Key.Menu &&
                !modal &&
                overlayState.value == NOverlay.NONE &&
                detailState.value == null -> {
                // Only KeyDown moves focus, so one press focuses the rail once; the KeyUp is still
                // consumed.
                if (event.type == KeyEventType.KeyDown) focusRail()
                true
            }
            else -> false
        }
    }
}
