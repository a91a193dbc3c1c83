package com.mivizo.player

/** Support context recorded for a playback error. */
data class PlaybackIncident(
    val errorCode: Int,
    val panels: Int,
    val rendered: Boolean,
    val retries: Int,
    val decoder: String?,
    val playedSec: Long,
    val cause: String?,
    val action: String,
)
