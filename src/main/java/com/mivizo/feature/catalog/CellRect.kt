package com.mivizo.feature.catalog

/** Bounds of a cell, with its centre point derived. */
data class CellRect(val x: Float, val y: Float, val w: Float, val h: Float) {
    /**
     * For example, x 10 and w 40 give cx 30.
     */
    val cx: Float get() = x + w / 2f
    val cy: Float get() = y + h / 2f
}
