/*
 * Compose modifier element that keeps an [AttachTrackerNode] registered with a layer under a focus
 * requester.
 */
package com.mivizo.feature.catalog

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.node.ModifierNodeElement

internal class AttachTrackerElement(private val layer: NLayer, private val fr: FocusRequester) :
    ModifierNodeElement<AttachTrackerNode>() {
    override fun create() = AttachTrackerNode(layer, fr)
    override fun update(node: AttachTrackerNode) = node.retarget(layer, fr)
    /**
     * Equal elements let Compose skip update; a new layer or requester calls retarget on the
     * existing node.
     */
    override fun equals(other: Any?): Boolean =
        other is AttachTrackerElement && other.layer == layer && other.fr == fr

    override fun hashCode(): Int = (layer.hashCode() * 31) + fr.hashCode()
    override fun toString(): String = "AttachTrackerElement(layer=$layer, fr=$fr)"
}
