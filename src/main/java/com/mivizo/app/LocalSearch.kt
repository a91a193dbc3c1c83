/*
 * Filters catalog items against a free-text query by comparing accent-stripped, lowercased text,
 * then orders the matches by how closely the query fits the title or an alias. normalize prepares
 * both the query and each item's title, aliases and cast before filter compares them.
 */
package com.mivizo.app

import com.mivizo.core.CatalogItem
import java.text.Normalizer
import java.util.Locale

internal object LocalSearch {
    /**
     * Matches the runs of combining marks that NFD decomposition splits off, so removing them
     * turns "é" into "e".
     */
    private val MARKS = Regex("\\p{M}+")
    private val SPACES = Regex("\\s+")

    fun normalize(value: String): String {
        // Pure ASCII input skips the Unicode decomposition. Both paths lowercase with the root
        // locale, so results do not depend on the device language.
        if (value.all { it.code < 128 }) return value.lowercase(Locale.ROOT).trim()
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(MARKS, "")
            .lowercase(Locale.ROOT)
            .trim()
    }

    fun filter(items: List<CatalogItem>, query: String): List<CatalogItem> {
        val terms = normalize(query).split(SPACES).filter(String::isNotBlank)
        // A query of only whitespace yields no terms, and every item comes back unchanged in its
        // original order.
        if (terms.isEmpty()) return items
        return items.mapNotNull { item ->
            val title = normalize(item.title)
            val aliases = item.aliases.map(::normalize)
            val people = item.cast.map(::normalize)
            val searchable = listOf(title).plus(aliases).plus(people).joinToString(" ")
            if (terms.all(searchable::contains)) {
                val full = terms.joinToString(" ")
                // Ranks: exact title 0, exact alias 1, title starting with the first term 2,
                // anything else 3. For example, the query "star wars" gives "star wars" 0 and
                // "star wars rebels" 2, and sortedBy keeps items with equal ranks in input order.
                val priority = when {
                    title == full -> 0
                    aliases.any { it == full } -> 1
                    title.startsWith(terms.first()) -> 2
                    else -> 3
                }
                item to priority
            } else null
        }.sortedBy(Pair<CatalogItem, Int>::second).map(Pair<CatalogItem, Int>::first)
    }
}
