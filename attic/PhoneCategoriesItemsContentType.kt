/*
 * Turns a per-item content-type function into an index-based one by looking up items[p1].
 */
package com.mivizo.feature.catalog

private class PhoneCategoriesItemsContentType(
    private val contentType: ((item: Any?) -> Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
