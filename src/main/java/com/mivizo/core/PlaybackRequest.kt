package com.mivizo.core

/**
 * A request to play one item. [key] is the stable item key. The [uri] is kept out of
 * [toString].
 */
class PlaybackRequest(
    val key: String,
    val title: String,
    val uri: String,
    val kind: ContentKind,
    val startPositionMs: Long = 0L,
    /** True for built-in test streams. */
    val isDemo: Boolean = false,
) {
    /**
     * Only the key is printed, and title, kind and position are left out as well as the uri.
     */
    override fun toString(): String =
        "PlaybackRequest(key=$key, uri=[REDACTED])"
}
