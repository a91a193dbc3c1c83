/*
 * Acts as the composable drawn for each multi-view grid cell: an index with a panel in ordered
 * draws that panel, and any other index draws an add cell.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composable

import com.mivizo.player.PlaybackPanel

internal class NeonMultiViewCell(
    private val ordered: List<PlaybackPanel>,
    private val focus: Int,
    private val hintVisible: Boolean,
    private val w: Int,
    private val h: Int,
    private val fitOverride: Boolean,
    private val canAdd: Boolean,
    private val limit: Int,
) : @Composable (Int, CellRect) -> Unit {
    @Composable
    override fun invoke(index: Int, cell: CellRect) {
        val panel = ordered.getOrNull(index)
        // Highlight requires both focus on this index and hintVisible.
        if (panel != null) NeonCell(panel, index == focus && hintVisible, shouldCrop(cellAspect(cell, w, h)), fitOverride)
        else NeonAddCell(index == focus && hintVisible, canAdd, limit)
    }
}
