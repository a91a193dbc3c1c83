package com.mivizo.feature.catalog

import androidx.compose.ui.focus.FocusRequester

/**
 * A focus layer — a region (rail / content / overlay / detail) with its own "which tile is lit"
 * bookkeeping: the requesters currently attached under it, the one it believes is lit, and the
 * one it last remembered.
 */
class NLayer(
    /** Whether this layer remembers which tile within it was lit. The rail does not. */
    val trackLast: Boolean = true,
) {
    /**
     * Only written from outside this class; trackLast is never read here, so honouring it is up to
     * the caller.
     */
    var last: FocusRequester? = null

    /** Where the next entry into this layer should land. */
    var firstCandidate: FocusRequester? = null

    /** The tile this layer believes is lit. */
    var focused: FocusRequester? = null

    /**
     * A requester may be attached more than once, so the set is refcounted underneath and read
     * as a plain membership set.
     */
    private val attachedCount = linkedMapOf<FocusRequester, Int>()

    /**
     * A live view of the map's keys in first-attach order, which makes fallback the earliest
     * still-attached requester.
     */
    val attached: Set<FocusRequester>
        get() = attachedCount.keys

    /**
     * Attaching the same requester twice counts 2, so it stays a member until it has been detached
     * twice.
     */
    fun attach(fr: FocusRequester) {
        attachedCount[fr] = (attachedCount[fr] ?: 0) + 1
    }

    fun detach(fr: FocusRequester) {
        // Detaching an unknown requester gives -1 and is a no-op; it never goes negative or adds
        // an entry.
        val remaining = (attachedCount[fr] ?: 0) - 1
        if (remaining <= 0) attachedCount.remove(fr) else attachedCount[fr] = remaining
    }

    /** True when the tile this layer believes is lit is still among the attached requesters. */
    val userIsHere: Boolean
        get() = focused?.let { it in attached } ?: false

    /** Any live member, used when nothing remembered still exists. */
    val fallback: FocusRequester?
        get() = attached.firstOrNull()

    /** Where to aim: remembered → candidate → anything still attached → release to system. */
    fun target(): FocusRequester =
        listOfNotNull(last, firstCandidate, fallback)
            .firstOrNull { it in attached }
            ?: FocusRequester.Default
}
