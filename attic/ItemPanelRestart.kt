/*
 * Keeps every argument of one item-panel call, including the changed, changedExtra and defaults
 * ints. On each invocation it hands them back to restartItemPanel together with the supplied
 * composer and int.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.mivizo.core.CatalogItem

// Re-runs the item panel with its captured arguments when its scope recomposes.
class ItemPanelRestart(
    val item: CatalogItem,
    val isFavorite: Boolean,
    val resumeInfo: ResumeInfo,
    val actions: SunsetActions,
    val onOpen: (CatalogItem) -> Unit,
    val onPlay: (CatalogItem) -> Unit,
    val focusRequester: FocusRequester,
    val label: String,
    val index: Int,
    val count: Int,
    val onBack: () -> Unit,
    val onSelect: (CatalogItem) -> Unit,
    val changed: Int,
    val changedExtra: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // The fields are passed by position, so changed, changedExtra and defaults must stay in
        // this order, ahead of composer and force.
        restartItemPanel(
            item, isFavorite, resumeInfo, actions, onOpen, onPlay, focusRequester, label, index, count, onBack,
            onSelect, changed, changedExtra, defaults, composer, force
        )
    }
}
