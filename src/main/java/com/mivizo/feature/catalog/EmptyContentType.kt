/*
 * Content-type function that ignores its item and always returns null.
 */
package com.mivizo.feature.catalog

internal object EmptyContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
