/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.mivizo.feature.catalog

@Suppress("FunctionName")
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
