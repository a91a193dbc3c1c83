package com.mivizo.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType

/** Teclas que saltan el intro: Back, D-pad central, Enter y Enter del teclado numérico. */
object IntroKeys {
    fun skips(key: Key): Boolean =
        key == Key.Back || key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

    /** Reacciona a un evento de tecla sobre la capa del intro. Compose manda
     *  KeyDown y KeyUp por pulsación: se consumen ambos y solo se salta en el
     *  KeyUp, para que ese KeyUp no llegue a la pantalla de debajo. Devuelve
     *  true si el evento debe consumirse. */
    fun handle(key: Key, type: KeyEventType, onSkip: () -> Unit): Boolean {
        // Keys that do not skip pass through to the screen below.
        if (!skips(key)) return false
        // KeyDown is consumed without acting, so the skip fires exactly once per press, on
        // release.
        if (type == KeyEventType.KeyUp) onSkip()
        return true
    }
}
