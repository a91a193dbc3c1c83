/*
 * Key function that returns null for every item it is given.
 */
package com.mivizo.feature.catalog

private object PhoneCategoriesItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
