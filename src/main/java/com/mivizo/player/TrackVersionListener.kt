/*
 * Bumps a Compose counter on each track change, so composables that read it recompose.
 */
package com.mivizo.player

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class TrackVersionListener(
    private val trackVersion: MutableIntState,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // Only the change count matters, and the Tracks argument is ignored.
        trackVersion.intValue = trackVersion.intValue + 1
    }
}
