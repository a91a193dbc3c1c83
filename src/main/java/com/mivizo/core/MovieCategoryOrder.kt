package com.mivizo.core

/**
 * Ordena las categorías de PELÍCULAS en bloques:
 *   0) ESTRENOS por mes — del mes actual hacia atrás; sin mes reconocible, al final del bloque.
 *   1) TEMÁTICOS (BY NETFLIX/DISNEY, LAS MÁS VISTAS, por género: Acción/Drama/Comedia/Terror…,
 *      SAGAS, OSCAR, 4K…) — en el orden de GROUPS.
 *   2) El resto, por nombre.
 *   3) AL FINAL, los que dicen `cam`.
 * Los nombres traen texto variado, así que se clasifica por regex.
 */
object MovieCategoryOrder {

    @JvmField
    val MONTHS = listOf(
        "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre|setiembre", "octubre", "noviembre", "diciembre",
    ).map { Regex("\\b($it)\\b", RegexOption.IGNORE_CASE) }

    @JvmField
    val PREMIERE = Regex("^\\s*estrenos?\\b", RegexOption.IGNORE_CASE)

    // Bloque temático, en el orden de esta lista; ganadoras de Oscar antes que SAGAS.
    @JvmField
    val GROUPS = listOf(
        "^by netflix", "^by disney", "^by marvel", "^by ",
        "^las m[aá]s vistas", "^mejor(es)? calificad",
        "^acci[oó]n", "^drama", "^comedia", "^suspenso|^thriller", "^terror", "^crimen",
        "^aventura", "^romance|^rom[aá]ntic", "ficci[oó]n", "^fantas[ií]a",
        "^animaci[oó]n", "^infantil", "^familiar", "^anime", "^cine mexicano",
        "^documental", "^guerra", "^western", "^historia", "^oldies",
        "ganadoras? de(l)? oscar|^oscar", "^sagas?", "^4k", "^english movies",
        "^english kids", "^conciertos?", "navidad", "^religi",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    @JvmField
    val LAST = Regex("\\bcam\\b", RegexOption.IGNORE_CASE)

    /**
     * (bloque, posición): en estrenos, meses hacia atrás desde el actual (12 si no hay mes);
     * en temáticos, el índice en GROUPS; en los demás, 0.
     */
    fun rank(name: String, currentMonth: Int): Pair<Int, Int> {
        // Premieres are checked before `cam`, so an "Estrenos … cam" name stays in block 0.
        if (PREMIERE.containsMatchIn(name)) {
            // m is 0-based and currentMonth is 1-based. With currentMonth 3, "Estrenos Enero"
            // (m=0) gives (3-1-0+12)%12 = 2, and "Diciembre" (m=11) gives 3.
            val m = MONTHS.indexOfFirst { it.containsMatchIn(name) }
            // Mes en curso → 0, el anterior → 1, … dando la vuelta al año.
            return 0 to if (m < 0) 12 else (currentMonth - 1 - m + 12) % 12
        }
        // This check runs before GROUPS, so a themed name containing `cam` still goes last.
        if (LAST.containsMatchIn(name)) return 3 to 0
        val g = GROUPS.indexOfFirst { it.containsMatchIn(name) }
        return if (g < 0) 2 to 0 else 1 to g
    }

    fun sort(categories: List<Category>, currentMonth: Int): List<Category> {
        // Empate: por nombre solo entre los "resto"; en los demás bloques se conserva el orden de entrada.
        val byTheme = compareBy<Category> { rank(it.name, currentMonth).first }
            .thenBy { rank(it.name, currentMonth).second }
        val movies = categories.filter { it.kind == ContentKind.MOVIE }.sortedWith { a, b ->
            val cmp = byTheme.compare(a, b)
            if (cmp != 0) cmp
            else {
                val ga = rank(a.name, currentMonth).first
                val gb = rank(b.name, currentMonth).first
                // Only the "rest" block (2) breaks ties by lowercase name. Other blocks compare ""
                // to "", so input order is kept.
                compareValues(if (ga == 2) a.name.lowercase() else "", if (gb == 2) b.name.lowercase() else "")
            }
        }
        // Movie categories come first; everything else follows in its original order.
        return movies + categories.filterNot { it.kind == ContentKind.MOVIE }
    }

    /**
     * Reordena los ítems de PELÍCULAS según el orden de sus categorías. Estable: dentro de cada
     * categoría se conserva el orden de entrada. Lo que cae en categorías fuera del orden va al
     * final de las películas; los ítems que no son películas van después.
     */
    fun sortItems(items: List<CatalogItem>, orderedCategories: List<Category>): List<CatalogItem> {
        val rank = orderedCategories
            .filter { it.kind == ContentKind.MOVIE }
            .withIndex()
            .associate { (i, c) -> c.id to i }
        // With no movie categories, the input is returned unchanged and non-movie items are not
        // moved.
        if (rank.isEmpty()) return items
        val (movies, rest) = items.partition { it.kind == ContentKind.MOVIE }
        // Items whose category is not in the order get rank.size and land after known movies.
        // sortedBy is stable, so order within a category is preserved.
        return movies.sortedBy { rank[it.categoryId] ?: rank.size } + rest
    }
}
