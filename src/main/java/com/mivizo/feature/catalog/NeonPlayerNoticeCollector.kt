/*
 * Collects playback notices, writing capacityMessage into the shared notice state when device
 * capacity is reduced; every other notice is ignored.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.MutableState

import com.mivizo.player.PlaybackNotice

import kotlinx.coroutines.flow.FlowCollector

class NeonPlayerNoticeCollector(
    private val capacityMessage: String,
    private val notice: MutableState<String?>,
) : FlowCollector<PlaybackNotice> {
    override suspend fun emit(value: PlaybackNotice) {
        when (value) {
            // Overwrites any earlier notice text.
            PlaybackNotice.DEVICE_CAPACITY_REDUCED -> notice.value = capacityMessage
            else -> Unit
        }
    }
}
