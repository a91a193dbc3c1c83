package com.mivizo.player

/** Result of a capacity change: keys to evict plus the required audio ownership. */
data class LimitChange(
    val evictedKeys: List<String>,
    val audioCommands: List<AudioCommand>,
)
