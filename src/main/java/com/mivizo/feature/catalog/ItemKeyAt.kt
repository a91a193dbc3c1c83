/*
 * Turns a per-episode key function into a key lookup by index over a list.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.Episode

internal class ItemKeyAt(
    private val key: (Episode) -> Any,
    private val items: List<Episode>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
