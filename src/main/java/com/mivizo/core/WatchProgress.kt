/*
 * Playback position and duration in milliseconds for one key, with update time.
 */
package com.mivizo.core

data class WatchProgress(val key: String, val positionMs: Long, val durationMs: Long, val updatedAtMs: Long)
