/*
 * A callback that takes a Long and passes it, together with episode.item, to actions.onPlay.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.Episode

@Suppress("FunctionName")
internal class PlayEpisodeHandler(
    private val actions: SunsetActions,
    private val episode: Episode
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        actions.onPlay(episode.item, p1)
    }
}
