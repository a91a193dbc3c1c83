/*
 * Saves playback positions when the Compose effect leaves composition, by handing its inputs to
 * savePositions.
 */
package com.mivizo.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.mivizo.core.WatchProgress

internal class SavePositionsOnDispose(
    private val coordinator: PlaybackCoordinator,
    private val currentProgressCallback: State<(WatchProgress) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // The State itself is passed rather than its value, so the callback read is whichever one
        // is current at dispose time.
        savePositions(coordinator, currentProgressCallback)
    }
}
