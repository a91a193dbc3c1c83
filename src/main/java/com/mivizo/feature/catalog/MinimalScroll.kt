/*
 * Compose bring-into-view rule that scrolls as little as needed to show an item inside an inset
 * margin.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import kotlin.math.abs

@OptIn(ExperimentalFoundationApi::class)
/** Minimum-movement scroll: reveal the target with the smallest viewport shift. */
class MinimalScroll(private val inset: Float) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val lead = offset - inset
        // Example: container 100, inset 10, item at 95 with size 10 gives lead 85 and trail 15, so
        // the scroll is 15.
        val trail = offset + size - (containerSize - inset)
        return when {
            lead >= 0 && trail <= 0 -> 0f
            // An item that overflows both insets stays where it is.
            lead < 0 && trail > 0 -> 0f
            else -> if (abs(lead) < abs(trail)) lead else trail
        }
    }
}
