/*
 * Detaches the track-version listener from the player when the Compose effect is disposed.
 */
package com.mivizo.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RemoveListenerOnDispose(
    private val player: ExoPlayer?,
    private val listener: TrackVersionListener,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null player, disposal does nothing.
        player?.removeListener(listener)
    }
}
