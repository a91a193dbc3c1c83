package com.mivizo.feature.catalog

import androidx.compose.runtime.MutableState

import com.mivizo.player.PlaybackNotice

import kotlinx.coroutines.flow.FlowCollector

class NeonPlayerNoticeCollector(
    private val sCapacity: String,
    private val noticeDelegate: MutableState<String?>,
) : FlowCollector<PlaybackNotice> {
    /**
     * Only DEVICE_CAPACITY_REDUCED sets the notice; every other notice is ignored and leaves the
     * current text unchanged.
     */
    override suspend fun emit(value: PlaybackNotice) {
        when (value) {
            PlaybackNotice.DEVICE_CAPACITY_REDUCED -> noticeDelegate.value = sCapacity
            else -> Unit
        }
    }
}
