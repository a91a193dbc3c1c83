package com.mivizo.player

import androidx.media3.exoplayer.ExoPlayer
import com.mivizo.core.PlaybackRequest

/**
 * One playback request and its ExoPlayer, together with its audio, buffering, error and retry state.
 */
data class PlaybackPanel(
    val request: PlaybackRequest,
    val player: ExoPlayer,
    val isAudible: Boolean = false,
    val isBuffering: Boolean = false,
    val errorCode: Int? = null,
    /** True while a retry is pending. */
    val retrying: Boolean = false,
)
