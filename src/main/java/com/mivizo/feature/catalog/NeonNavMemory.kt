package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyListState

/**
 * All of the navigation's memory, in one object shared by every screen: the focus layers, the
 * pointer to the active one, and per-screen list state.
 */
class NeonNavMemory {
    /**
     * Four layers live for as long as this object does, so focus memory survives screen changes.
     */
    val content = NLayer()
    /**
     * The rail is built with trackLast off, so it is the one layer meant not to remember a lit
     * tile.
     */
    val rail = NLayer(trackLast = false)
    val overlay = NLayer()
    val detail = NLayer()

    /** The layer that should receive focus right now. Starts as [content]. */
    var active: NLayer = content

    /** Whether landing on the next screen should put its first tile in play. */
    var focusContentOnNextScreen = true

    /** Scroll positions, one state object per screen key, created on first request. */
    private val lists = HashMap<String, LazyListState>()

    /**
     * Every screen asking with the same key shares one state object and its scroll position;
     * states are never evicted.
     */
    fun list(key: String): LazyListState = lists.getOrPut(key) { LazyListState() }

    /** What each shelf held when last seen. */
    var shelves: List<List<String>> = emptyList()

    /** The key [shelves] was recorded for. */
    var shelvesKey: List<String>? = null

    /** What the search index looked like when last used. */
    var searchIndex: List<String> = emptyList()

    /** The hero rotation's baseline. */
    var heroFor: List<String>? = null

    /** The hero's candidates. */
    var heroCandidates: List<String>? = null

    /** The section the last modal was opened over. */
    var sectionAtModal: SunsetSection? = null

    /** Whether the catalog behind a modal is frozen. */
    var frozen: Boolean = false

    /** The key [searchIndex] was built for. */
    var searchKey: List<String>? = null
}
