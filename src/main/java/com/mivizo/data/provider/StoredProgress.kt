package com.mivizo.data.provider

/**
 * Playback position and duration in milliseconds per account and content key, with updatedAtMs
 * also in milliseconds.
 */
data class StoredProgress(
    val accountId: String,
    val contentKey: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long,
)
