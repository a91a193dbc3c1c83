package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem
import com.mivizo.core.Category
import com.mivizo.core.ContentKind
import java.text.Normalizer

/**
 * Agrupaciones derivadas del catálogo: categoría "Deportes" es aquella cuyo nombre
 * contiene alguna palabra deportiva, y "Adultos" es aquella cuyo nombre contiene
 * alguna marca de contenido adulto. Una categoría adulta nunca cuenta como deporte.
 *
 * Funciones puras sobre listas de categorías: solo deciden qué categoría pertenece
 * a cada grupo.
 */
object CatalogGroups {

    private val sportsWords = listOf(
        "deport", "sport", "mlb", "nfl", "nhl", "nba", "wnba", "soccer", "futbol", "dazn",
        "pay per view", "ppv", "ufc", "boxeo", "formula", "liga", "espn", "tudn",
        "golf", "tenis", "tennis", "lucha", "wwe", "motor", "beisbol", "baseball",
        "basquet", "basket", "nascar", "motogp", "fight",
    )

    /** Marcas de contenido adulto. */
    private val adultWords = listOf(
        "adult", "xxx", "18+", "+18", "porn", "erot",
    )

    /**
     * Matches only a parenthesized four-digit year from 1900 to 2099, with any spaces before it;
     * "(2150)" or "[2022]" stay.
     */
    private val yearTag = Regex("""\s*\((?:19|20)\d{2}\)""")

    /**
     * The kind prefix keeps equal category ids from different content kinds apart, e.g. "LIVE:5"
     * vs "MOVIE:5".
     */
    fun key(kind: ContentKind, categoryId: String): String = "${kind.name}:$categoryId"

    fun key(category: Category): String = key(category.kind, category.id)

    fun key(item: CatalogItem): String = key(item.kind, item.categoryId)

    /** Normaliza una palabra de categoría: minúsculas y SIN acentos. */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()

    /** Nombre de categoría de contenido para adultos (marcas comunes, sin acentos). */
    fun isAdult(name: String): Boolean {
        val n = normalize(name)
        // Matching is by substring, so "adulto" or "erotico" also match; short marks like "18+"
        // need no word boundary.
        return adultWords.any(n::contains)
    }

    /** Nombre de categoría de contenido deportivo (por palabras en inglés/español). */
    fun isSports(name: String): Boolean {
        // Adult is checked first so that a name matching both lists, e.g. "Adult Sports", lands
        // only in the adult group.
        if (isAdult(name)) return false // una categoría adulta nunca es deporte
        val n = normalize(name)
        // Substring match means "liga" also hits names such as "Colegiatura" or "Ligas"; every
        // listed word is already lowercase and unaccented, so it compares against the normalized
        // name.
        return sportsWords.any(n::contains)
    }

    /** Categorías de UN GRUPO. [kind] solo filtra el grupo ALL (null = todos los tipos);
     *  SPORTS se limita a categorías en directo. */
    fun categoriesFor(
        categories: List<Category>,
        group: CategoryGroup,
        kind: ContentKind?,
    ): List<Category> = when (group) {
        CategoryGroup.ALL -> categories.filter { kind == null || it.kind == kind }
        CategoryGroup.SPORTS -> categories.filter {
            it.kind == ContentKind.LIVE && isSports(it.name)
        }
        // Adult categories of every kind are returned; [kind] is ignored here.
        CategoryGroup.ADULT -> categories.filter { isAdult(it.name) }
    }

    /** Tipo de contenido asociado a una sección. */
    fun kindOf(section: SunsetSection): ContentKind? = when (section) {
        SunsetSection.LIVE -> ContentKind.LIVE
        SunsetSection.MOVIES -> ContentKind.MOVIE
        SunsetSection.SERIES -> ContentKind.SERIES
        else -> null
    }

    /**
     * Título para mostrar: quita el sufijo de año, p. ej.
     * "Jurassic World: Dominion (2022)" → "Jurassic World: Dominion",
     * compacta los espacios repetidos y recorta los extremos.
     */
    fun cleanTitle(title: String): String =
        title.replace(yearTag, "").replace(Regex("""\s{2,}"""), " ").trim()
}

/** Grupos de categorías del catálogo. */
enum class CategoryGroup { ALL, SPORTS, ADULT }
