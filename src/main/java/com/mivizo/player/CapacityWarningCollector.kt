/*
 * Collects playback notices and switches a Compose warning flag on when device capacity is
 * reduced.
 */
package com.mivizo.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class CapacityWarningCollector(
    private val capacityWarning: MutableState<Boolean>,
) : FlowCollector<PlaybackNotice> {
    override suspend fun emit(value: PlaybackNotice) {
        // Other notices are ignored, so once the flag is raised it stays set.
        if (value == PlaybackNotice.DEVICE_CAPACITY_REDUCED) {
            capacityWarning.value = true
        }
    }
}
