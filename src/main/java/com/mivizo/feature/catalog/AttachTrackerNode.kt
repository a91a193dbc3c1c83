/*
 * Registers its focus requester with its layer while attached, and moves that registration when
 * retargeted.
 */
package com.mivizo.feature.catalog

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

class AttachTrackerNode(
    private var layer: NLayer,
    private var fr: FocusRequester,
) : Modifier.Node() {
    override fun onAttach() = layer.attach(fr)
    override fun onDetach() = layer.detach(fr)
    fun retarget(newLayer: NLayer, newFr: FocusRequester) {
        if (newLayer === layer && newFr === fr) return
        // Detach the old pair before swapping, so the old layer does not keep the requester.
        if (isAttached) layer.detach(fr)
        layer = newLayer
        fr = newFr
        if (isAttached) layer.attach(fr)
    }
}
