package com.mivizo.player

/** One-off notices from the coordinator to the player screens. */
enum class PlaybackNotice { DEVICE_CAPACITY_REDUCED }
