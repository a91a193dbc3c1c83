package com.mivizo.player

import androidx.media3.common.Tracks

/** One selectable audio or text track of the selected panel; [label] is the track's language. */
data class TrackChoice(
    val group: Tracks.Group,
    val index: Int,
    val type: Int,
    val label: String?,
    val selected: Boolean,
) {
    /**
     * Returns label, which holds the track's language.
     */
    val language: String? get() = label
}
