package com.mivizo.player

/** Immutable per-panel playback state. */
data class PlaybackMetrics(
    val firstFrameMs: Long? = null,
    val rebufferCount: Int = 0,
    val rebufferDurationMs: Long = 0,
    val droppedFrames: Int = 0,
    val width: Int? = null,
    val height: Int? = null,
    val bitrate: Int? = null,
    val decoder: String? = null,
    val errorCode: Int? = null,
    val isBuffering: Boolean = false,
)
