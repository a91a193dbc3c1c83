/*
 * Stores the arguments of one focus-surface call, including the composable content lambda that
 * takes a Boolean. Each time the object is invoked as a (Composer, Int) function, it replays those
 * arguments through restartFocusSurface.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Shape

// Re-runs the focusable surface with its captured arguments when its scope recomposes.
class FocusSurfaceRestart(
    val onClick: () -> Unit,
    val modifier: Modifier,
    val shape: Shape,
    val focusRequester: FocusRequester,
    val scale: Float,
    val onFocus: () -> Unit,
    val enabled: Boolean,
    val content: @Composable BoxScope.(Boolean) -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // The stored fields are passed by position, so their order must match
        // restartFocusSurface's parameter list exactly.
        restartFocusSurface(
            onClick, modifier, shape, focusRequester, scale, onFocus, enabled, content, changed, defaults,
            composer, force
        )
    }
}
