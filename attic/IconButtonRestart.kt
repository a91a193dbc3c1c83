/*
 * Captures the icon button's label, icon, selection flag, focus requester and callbacks once. Each
 * invocation forwards them, with the given composer and int, to restartIconButton, so repeated
 * calls reuse the same captured values.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// Re-runs the icon button with its captured arguments when its scope recomposes.
class IconButtonRestart(
    val label: String,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val icon: ImageVector,
    val selected: Boolean,
    val focusRequester: FocusRequester,
    val onFocus: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        restartIconButton(
            label, onClick, modifier, icon, selected, focusRequester, onFocus, changed, defaults, composer, force
        )
    }
}
