package com.mivizo.core

/**
 * Orden y visibilidad de las categorías EN VIVO. Mismo patrón que MovieCategoryOrder:
 * regex por nombre, grupo = primera que encaja; entre las que no encajan, empate por nombre.
 */
object LiveCategoryOrder {
    @JvmField
    val PRIORITY: List<Regex> = listOf(
        "^tv ?m[eé]xico\\b|^m[eé]xico\\b",
        "^nfl\\b",
        "^mlb\\b",
        "^live ?soccer\\b",
        "^puerto ?rico\\b",
        "^entretenimiento\\b",
        "^deportes\\b",
        "^cine\\b",
        "^telemundos?\\b",
        "^univisi[oó]n(es)?\\b",
        "^galavisi[oó]n(es)?\\b",
        "^networks ?usa\\b",
        "^sports\\b",
        "^entertainment\\b",
        "pay ?per ?view|^ppv\\b",
        "^dazn\\b",
        "directv",
        "^la granja",
        "^unimas\\b",
        "^abc\\b",
        "^movies\\b",
        "^news\\b|^noticias\\b",
        "^infantil|^kids\\b",
        "24/7",
        "^cultur",
        "^cocina\\b",
        "^m[uú]sica\\b",
        "^religi",
        "^internacional",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    // Categorías que se ocultan al mostrar.
    @JvmField
    val HIDDEN = Regex("uso interno", RegexOption.IGNORE_CASE)

    /**
     * One past the last PRIORITY index, so unmatched categories sort after every ranked one.
     */
    @JvmField
    val UNRANKED = PRIORITY.size

    /**
     * Returns the index of the first matching pattern, so an earlier pattern wins when a name
     * matches several; anything matching none gets UNRANKED.
     */
    fun rank(name: String): Int = PRIORITY.indexOfFirst { it.containsMatchIn(name) }
        .let { if (it < 0) UNRANKED else it }

    /** Categorías de uso interno del proveedor que no deben verse (p. ej. "... USO INTERNO"). */
    fun isHidden(name: String): Boolean = HIDDEN.containsMatchIn(name)

    /**
     * Hidden LIVE categories are dropped. Only unranked names are ordered alphabetically; ranked
     * ties keep input order because the sort is stable. Non-LIVE categories keep their order and
     * come first.
     */
    fun sort(categories: List<Category>): List<Category> = categories
        .filter { it.kind == ContentKind.LIVE && !isHidden(it.name) }
        .sortedWith(
            compareBy<Category> { rank(it.name) }.thenBy { if (rank(it.name) == UNRANKED) it.name.lowercase() else "" },
        )
        .let { live -> categories.filterNot { it.kind == ContentKind.LIVE } + live }

    /** Reordena ITEMS de canal según el orden ya calculado de sus categorías. */
    fun sortItems(
        items: List<CatalogItem>,
        orderedCategories: List<Category>,
        hiddenIds: Set<String>,
    ): List<CatalogItem> {
        // Positions count only LIVE categories, so they match the order that sort produced.
        val rankById = orderedCategories
            .filter { it.kind == ContentKind.LIVE }
            .withIndex()
            .associate { (i, c) -> c.id to i }
        // Non-LIVE items get key 0 and stay ahead. LIVE items get their category position plus 1,
        // and unknown categories get size plus 1, so they go last. The sort is stable within equal
        // keys.
        return items
            .filterNot { it.kind == ContentKind.LIVE && it.categoryId in hiddenIds }
            .sortedBy { if (it.kind == ContentKind.LIVE) (rankById[it.categoryId] ?: rankById.size) + 1 else 0 }
    }

    /** IDs de las categorías de uso interno que hay que vaciar al mostrar. */
    fun hiddenIds(categories: List<Category>): Set<String> = categories
        .filter { it.kind == ContentKind.LIVE && isHidden(it.name) }
        .map { it.id }
        .toSet()
}
