/*
 * Turns a key function that works on elements into one that works on indices, by reading
 * items[index].
 */
package com.mivizo.feature.catalog

@Suppress("FunctionName")
internal class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
