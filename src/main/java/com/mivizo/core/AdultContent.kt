/*
 * Flags adult categories by a case-insensitive name match, then links catalog items to them
 * through kind:id keys.
 */
package com.mivizo.core

object AdultContent {
    @JvmField
    val regex = Regex("""adult|xxx|\+ ?18|porn|erotic|sex|hot ?(movies|tv|channels)|solo adultos""", RegexOption.IGNORE_CASE)

    fun isAdultCategory(name: String): Boolean {
        return regex.containsMatchIn(name)
    }

    fun keys(categories: List<Category>): Set<String> {
        return categories.filter { isAdultCategory(it.name) }.map { "${it.kind}:${it.id}" }.toSet()
    }

    /**
     * Matches only when the item's kind and categoryId both equal a flagged category's kind and
     * id.
     */
    fun isAdult(item: CatalogItem, keys: Set<String>): Boolean {
        return keys.contains("${item.kind}:${item.categoryId}")
    }
}
