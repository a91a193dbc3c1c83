/*
 * Stores the title, subtitle, kicker, label and four flags of one title-lines call. When invoked
 * as a (Composer, Int) function, it forwards them unchanged to restartTitleLines, with the
 * composer and int added.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composer

// Re-runs the title lines with their captured arguments when their scope recomposes.
class TitleLinesRestart(
    val title: String,
    val subtitle: String,
    val isLive: Boolean,
    val isWatched: Boolean,
    val isFavorite: Boolean,
    val kicker: String,
    val label: String,
    val highlighted: Boolean,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        restartTitleLines(
            title, subtitle, isLive, isWatched, isFavorite, kicker, label, highlighted, changed, defaults,
            composer, force
        )
    }
}
