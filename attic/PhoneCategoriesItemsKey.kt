/*
 * Turns a per-item key function into an index-based one through items[p1].
 */
package com.mivizo.feature.catalog

private class PhoneCategoriesItemsKey(
    private val key: ((item: Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
