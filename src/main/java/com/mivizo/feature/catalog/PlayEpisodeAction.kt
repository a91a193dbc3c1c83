/*
 * Captures an episode and start value; invoking it calls onPlay with that episode's item and the
 * start value.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.Episode

internal class PlayEpisodeAction(
    private val actions: SunsetActions,
    private val ep: Episode,
    private val start: Long
) : () -> Unit {
    override fun invoke() {
        actions.onPlay(ep.item, start)
    }
}
