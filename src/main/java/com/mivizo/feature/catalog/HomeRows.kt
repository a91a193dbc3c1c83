package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem
import com.mivizo.core.Category
import com.mivizo.core.ContentKind
import java.text.Normalizer
import java.util.Calendar
import java.util.TimeZone

/**
 * Selection and ordering of catalogue items for the home shelves.
 */
object HomeRows {

    private val NFL = Regex("(?i)^\\s*nfl\\b")
    private val MLB = Regex("(?i)^\\s*mlb\\b")
    private val SOCCER = Regex("(?i)\\bsoccer\\b|f[uú]tbol")
    private val NBA = Regex("(?i)^\\s*nba\\b")
    private val PPV = Regex("(?i)\\bpay[ -]?per[ -]?view\\b|\\bppv\\b")
    private val EVENT_GROUPS = listOf(NFL, MLB, SOCCER, NBA, PPV)

    /** Movie categories named `Estreno` / `Estrenos`. */
    private val PREMIERES = Regex("(?i)^\\s*estrenos?\\b")

    /** SPORTS fallback (only when no event-group category exists) — any live category whose name looks like a sport/league. */
    private val SPORTS = Regex("(?i)deporte|sport|fútbol|futbol|soccer|liga|nba|mlb|ufc|box")

    /** Event start time at the beginning of the title: `08:00 …`, `8:30 pm …`. */
    private val START_TIME = Regex(
        "^\\s*(\\d{1,2}):(\\d{2})(?:\\s*([ap])\\.?\\s?m\\.?)?(?![\\d:])",
        RegexOption.IGNORE_CASE,
    )
    /** Full date in the category name, `dd/mm/yy` or `dd/mm/yyyy` (e.g. `DONGHUA | 13/06/26`, `31/05/2026`). */
    private val CAT_DATE = Regex("(\\d{1,2})/(\\d{1,2})/(\\d{2,4})")
    private val WEEKDAYS: List<Pair<String, Int>> = listOf(   // word → Calendar.DAY_OF_WEEK
        "lunes" to Calendar.MONDAY, "martes" to Calendar.TUESDAY,
        "miércoles" to Calendar.WEDNESDAY, "miercoles" to Calendar.WEDNESDAY,
        "jueves" to Calendar.THURSDAY, "viernes" to Calendar.FRIDAY,
        "sábado" to Calendar.SATURDAY, "sabado" to Calendar.SATURDAY,
        "domingo" to Calendar.SUNDAY,
        "monday" to Calendar.MONDAY, "tuesday" to Calendar.TUESDAY,
        "wednesday" to Calendar.WEDNESDAY, "thursday" to Calendar.THURSDAY,
        "friday" to Calendar.FRIDAY, "saturday" to Calendar.SATURDAY,
        "sunday" to Calendar.SUNDAY,
    )

    /** Trailing language tag: `… LAT`, `… SUB`. */
    private val LANG_TAG = Regex("(?i)\\s+(LAT|SUB|ESP|ENG|DUAL|GER|FR|ITA|POR|CAST)\\s*$")
    /** Cam rips. */
    private val CAM = Regex("(?i)\\((CAM|TS|HDCAM)\\)")
    private val YEAR_TAG = Regex("\\s*\\((19|20)\\d\\d\\)\\s*")
    private val QUALITY_TAG = Regex("(?i)\\s*\\((CAM|TS|HDCAM|HD|4K|FHD)\\)\\s*")

    /**
     * Scheduled start (epoch ms) of an event whose title begins with a clock time. The day is
     * the date in the category name when it lies within 3 days of the receive time, else the
     * named weekday on or after the receive day, else the receive day itself; a start more than
     * 3 hours before receipt moves to the next day. Null without a time or a receive time.
     */
    fun eventStartMs(title: String, categoryName: String?, addedSeconds: Long?, zone: TimeZone): Long? {
        val m = START_TIME.find(title) ?: return null
        var hour = m.groupValues[1].toInt()
        val minute = m.groupValues[2].toInt()
        val ampm = m.groupValues[3].lowercase()
        if (minute > 59) return null
        if (ampm.isNotEmpty()) {
            if (hour !in 1..12) return null
            // With AM/PM, 12 folds to 0 so "12:15 am" is 00:15 and "12:15 pm" is 12:15; "8:30 pm"
            // becomes 20:30.
            hour %= 12
            if (ampm == "p") hour += 12
        } else if (hour > 23) return null
        // The receive time arrives in seconds; everything below works in epoch milliseconds.
        val added = (addedSeconds ?: return null) * 1000
        val cal = Calendar.getInstance(zone).apply { timeInMillis = added }
        val name = categoryName.orEmpty()
        // A date in the category name wins over the receive day when it is within 3 days of it.
        val d = CAT_DATE.find(name)
        var dated = false
        if (d != null) {
            val (dd, mm, yy) = d.destructured
            // Two-digit years are read as 20yy, so "13/06/26" means 2026.
            var y = yy.toInt(); if (y < 100) y += 2000
            val c = Calendar.getInstance(zone).apply {
                // clear() zeroes the time fields, so the date is local midnight in zone; Calendar
                // months are 0-based, hence the -1.
                clear(); set(y, mm.toInt() - 1, dd.toInt())
            }
            // A category date more than 3 days (3 × 86 400 000 ms) from receipt is ignored, and
            // the weekday or receive day is used instead.
            if (kotlin.math.abs(c.timeInMillis - added) <= 3 * 86_400_000L) {
                cal.timeInMillis = c.timeInMillis; dated = true
            }
        }
        if (!dated) {
            // The first listed weekday found in the name wins. The offset is days forward to it, 0
            // to 6: received on Friday (6) for "lunes" (2) gives (2 - 6 + 7) % 7 = 3, Monday.
            WEEKDAYS.firstOrNull { name.contains(it.first, ignoreCase = true) }?.let { (_, dow) ->
                cal.add(Calendar.DATE, (dow - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7)
            }
        }
        // Only the clock fields change, so the chosen day is kept.
        cal.set(Calendar.HOUR_OF_DAY, hour); cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        var start = cal.timeInMillis
        // Example: received 23:00 for "01:00". 01:00 the same day is 22 hours earlier, beyond the
        // 3-hour grace, so the start is 01:00 the next day. A start up to 3 hours before receipt
        // stays on that day.
        if (start < added - 3 * 3_600_000L) start += 86_400_000L  // a time well before receipt means the next day
        return start
    }

    /** True once 5 hours have passed since the event's start time; false when no start time is known. */
    fun eventExpired(item: CatalogItem, categoryName: String?, nowMs: Long, zone: TimeZone): Boolean {
        // Without a parsable start time the item never expires and stays in the row.
        val start = eventStartMs(item.title, categoryName, item.addedSeconds, zone) ?: return false
        return nowMs >= start + 5 * 3_600_000L
    }

    /**
     * "Events" row content:
     *  1. channels in NFL / MLB / Soccer / NBA / PPV live categories, group by group, each once,
     *     leaving out events that started 5 or more hours ago;
     *  2. when none of those categories exist, channels of any sport-like live category.
     */
    fun events(
        live: List<CatalogItem>,
        categories: List<Category>,
        max: Int = 15,
        nowMs: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ): List<CatalogItem> {
        val liveCats = categories.filter { it.kind == ContentKind.LIVE }
        val groups = EVENT_GROUPS.map { g ->
            liveCats.filter { g.containsMatchIn(it.name) }.map { it.id }.toSet()
        }
        val hasEventCats = groups.any { it.isNotEmpty() }
        val catName = liveCats.associate { it.id to it.name }
        if (hasEventCats) {
            val seen = hashSetOf<Any>()
            val out = ArrayList<CatalogItem>(max)
            for (ids in groups) {
                if (ids.isEmpty()) continue
                // The key is recorded before the expiry test, so a channel in several groups is
                // judged only under the first group that lists it. Group order (NFL, MLB, Soccer,
                // NBA, PPV) sets the row order.
                for (ch in live) if (ch.categoryId in ids && seen.add(ch.key) &&
                    !eventExpired(ch, catName[ch.categoryId], nowMs, zone)
                ) {
                    out += ch
                    // The cap is checked after each add, so the result never exceeds max.
                    if (out.size >= max) return out
                }
            }
            return out
        }
        // This fallback runs only when no live category matches an event group, and no expiry
        // filter applies to it.
        val sports = liveCats.filter { SPORTS.containsMatchIn(it.name) }.map { it.id }.toSet()
        return live.filter { it.categoryId in sports }.take(max)
    }

    /** Chip label: `Live`, `VOD`, `Series`, and `Kind · Category` when a kind has several categories. */
    fun adultChipLabel(category: Category, siblings: List<Category>): String {
        val kind = when (category.kind) {
            ContentKind.LIVE -> "Live"
            ContentKind.MOVIE -> "VOD"
            ContentKind.SERIES -> "Series"
            ContentKind.EPISODE -> category.name
        }
        val sameKind = siblings.count { it.kind == category.kind }
        // The count covers every entry in siblings of the same kind, including category itself
        // when it is in the list.
        return if (sameKind > 1) "$kind · ${category.name}" else kind
    }

    /**
     * FAMILY row content: movies from every `Estreno…` category, newest-added first.
     * When no such category exists, all movies are taken instead.
     */
    fun premieres(items: List<CatalogItem>, categories: List<Category>, max: Int = 20): List<CatalogItem> {
        val cats = categories.filter { it.kind == ContentKind.MOVIE && PREMIERES.containsMatchIn(it.name) }
            .map { it.id }.toSet()
        val movies = items.asSequence().filter { it.kind == ContentKind.MOVIE }
        val pool = if (cats.isEmpty()) movies else movies.filter { it.categoryId in cats }
        // Items without an add time sort as 0, after every dated item.
        return pool.sortedByDescending { it.addedSeconds ?: 0L }.take(max).toList()
    }

    /**
     * `"El deudas (2026) LAT"` → `"El deudas"`: the title without its trailing language tag,
     * year and quality markers. Repeats because the markers arrive in either order
     * (`"Cabeza (LAT) (2026)"`).
     */
    fun displayTitle(title: String): String {
        // Fast path: a title with no parenthesis and no trailing tag is returned trimmed, without
        // the regex passes.
        if ('(' !in title && !LANG_TAG.containsMatchIn(title)) return title.trim()
        var t = title
        // Each pass removes only the last language tag and whatever markers it exposes. Three
        // passes cover titles like "Cabeza (LAT) (2026)", where the tag sits between the markers.
        repeat(3) {
            t = YEAR_TAG.replace(QUALITY_TAG.replace(LANG_TAG.replace(t, ""), " "), " ").trim()
        }
        // A title made only of markers, such as "(2026)", strips to blank, and the trimmed
        // original is shown instead.
        return t.ifBlank { title.trim() }
    }

    /** Quality/language markers a title carries (`"… (4K) LAT"` → ["4K","LAT"]), for the card subtitle. */
    fun titleTags(title: String): List<String> = buildList {
        QUALITY_TAG.find(title)?.let { add(it.groupValues[1].uppercase()) }
        LANG_TAG.find(title)?.let { add(it.groupValues[1].uppercase()) }
    }

    /**
     * The FAMILY "Top" shelf: recent premieres worth a sit-down — rated (a feed's unrated `0`
     * doesn't count, nor does anything past `maxRating`), not cam rips, one per film,
     * best-rated first, freshest when the scores tie.
     */
    fun topPremieres(
        items: List<CatalogItem>, categories: List<Category>,
        max: Int = 10, maxRating: Double = 8.5, recentPool: Int = 300,
    ): List<CatalogItem> {
        val cats = categories.filter { it.kind == ContentKind.MOVIE && PREMIERES.containsMatchIn(it.name) }
            .map { it.id }.toSet()
        val movies = items.asSequence().filter { it.kind == ContentKind.MOVIE }
        val pool = if (cats.isEmpty()) movies else movies.filter { it.categoryId in cats }
        return pool.sortedByDescending { it.addedSeconds ?: 0L }.take(recentPool)
            .filter { val r = it.rating ?: 0.0; r > 0.0 && r <= maxRating && !CAM.containsMatchIn(it.title) }
            .sortedWith(compareByDescending<CatalogItem> { it.rating ?: 0.0 }.thenByDescending { it.addedSeconds ?: 0L })
            .distinctBy { LANG_TAG.replace(it.title, "").trim().lowercase() }
            .take(max).toList()
    }

    /**
     * The home general-recommendation row: for recent premiere movies (all movies when there is
     * no premiere category) and then recent series, up to three Action, two Suspense/Thriller
     * and one Comedy pick each, rated at most `maxRating`, best-rated first, one title per work;
     * cam rips out. The genre is read from the feed's own genre field plus the category name,
     * collected across every copy of a work.
     */
    fun generalRecommendation(
        items: List<CatalogItem>, categories: List<Category>,
        maxRating: Double = 8.5, recentPool: Int = 300,
    ): List<CatalogItem> {
        // Names are keyed by kind and id, so a movie category and a series category with the same
        // id stay apart.
        val catName = categories.associate { "${it.kind}:${it.id}" to it.name }
        // genre text per work, gathered from every copy of it
        val genreText = HashMap<String, StringBuilder>()
        for (item in items) {
            if (item.kind != ContentKind.MOVIE && item.kind != ContentKind.SERIES) continue
            val work = workKey(item.title)
            // A title with no letters or digits gives an empty work key and takes no genre text.
            if (work.isEmpty()) continue
            val key = "${item.kind}|$work"
            val sb = genreText.getOrPut(key) { StringBuilder() }
            item.genre?.let { sb.append(it).append(' ') }
            catName["${item.kind}:${item.categoryId}"]?.let { sb.append(it).append(' ') }
        }
        // candidate pools: the most recently added movies and series
        val premiereCats = categories.filter { it.kind == ContentKind.MOVIE && PREMIERES.containsMatchIn(it.name) }
            .map { it.id }.toSet()
        val pickMovies = (items.asSequence().filter { it.kind == ContentKind.MOVIE }
            .let { if (premiereCats.isEmpty()) it else it.filter { x -> x.categoryId in premiereCats } })
            .sortedByDescending { it.addedSeconds ?: 0L }.take(recentPool).toList()
        val pickSeries = items.asSequence().filter { it.kind == ContentKind.SERIES }
            .sortedByDescending { it.addedSeconds ?: 0L }.take(recentPool).toList()
        return pickGenre(maxRating, genreText, ContentKind.MOVIE, pickMovies) +
            pickGenre(maxRating, genreText, ContentKind.SERIES, pickSeries)
    }

    private fun pickGenre(
        maxRating: Double, genreText: HashMap<String, StringBuilder>,
        kind: ContentKind, pool: List<CatalogItem>,
    ): List<CatalogItem> {
        val cands = pool
            .filter { !CAM.containsMatchIn(it.title) && (it.rating ?: 0.0) <= maxRating }
            .sortedWith(compareByDescending<CatalogItem> { it.rating?.takeIf { r -> r > 0.0 } ?: -1.0 }
                .thenBy { versionRank(it.title) }.thenByDescending { it.addedSeconds ?: 0L })
            .distinctBy { workKey(it.title) }
        val used = hashSetOf<Any>()
        val out = ArrayList<CatalogItem>(6)
        // Slots fill in order, and used stops an item from filling two slots. A work that is both
        // action and comedy counts toward action. The most per kind is 3 + 2 + 1 = 6.
        for ((rx, n) in GENRE_SLOTS) {
            cands.asSequence()
                .filter { it.key !in used && rx.containsMatchIn(genreText["$kind|${workKey(it.title)}"] ?: "") }
                .take(n).forEach { out += it; used += it.key }
        }
        return out
    }

    // Genre patterns, matched against the feed's genre text plus the category name.
    private val ACTION = Regex("(?i)acci[oó]n|\\baction\\b")
    private val SUSPENSE = Regex("(?i)suspens|thriller|misterio|mystery")
    private val COMEDY = Regex("(?i)comedia|comedy")
    /** Picks per genre slot, in order: Action (3), then suspense/thriller (2), then comedy (1). */
    private val GENRE_SLOTS = listOf(ACTION to 3, SUSPENSE to 2, COMEDY to 1)

    private val LANG_WORDS = setOf("lat", "sub", "esp", "eng", "dual", "ger", "fr", "ita", "por", "cast")
    private val QUALITY_WORDS = setOf("cam", "ts", "hdcam", "hd", "4k", "fhd")
    private val PARENS = Regex("\\(.*?\\)")
    private val SLASH_DATE = Regex("\\b\\d{1,2}/\\d{1,2}(/\\d{2,4})?\\b")
    private val YEAR_IN_TITLE = Regex("\\((19|20)(\\d\\d)\\)")

    /**
     * The home "Recommendations" row: "more like the things you're in the middle of" — rated titles
     * (below 10) that carry at least one genre of the continuing titles and whose rating exceeds that
     * genre's threshold (the highest rating of a continuing title in it), best-rated and freshest
     * first, one entry per film. Cam rips and titles already in the continuing row are out.
     */
    fun recommendations(items: List<CatalogItem>, continuing: List<CatalogItem>, max: Int = 20): List<CatalogItem> {
        val seeds = continuing.filter { !it.genre.isNullOrBlank() }
        if (seeds.isEmpty()) return emptyList()
        // per-genre threshold = the best rating below 10 among the continuing titles that carry it;
        // unrated counts as 0
        val threshold = HashMap<String, Double>()
        for (s in seeds) for (g in genres(s)) {
            // Ratings of 10 or more and missing ratings count as 0. A seed rated 7.5 in "drama"
            // sets that genre's threshold to at least 7.5.
            threshold[g] = maxOf(threshold[g] ?: 0.0, s.rating?.takeIf { it < 10.0 } ?: 0.0)
        }
        // what is already being watched is excluded by key and by title without its language tag
        val seenKeys = continuing.map { it.key }.toSet()
        val seenTitles = seenKeys + continuing.map { LANG_TAG.replace(it.title, "").trim().lowercase() }
        return items.asSequence()
            .filter { (it.kind == ContentKind.MOVIE || it.kind == ContentKind.SERIES) &&
                it.key !in seenTitles && !CAM.containsMatchIn(it.title) }
            .filter { s -> val r = s.rating ?: 0.0; r > 0.0 && r < 10.0 && genres(s).any { it in threshold && r > threshold[it]!! } }
            .sortedWith(compareByDescending<CatalogItem> { it.rating ?: 0.0 }.thenByDescending { it.addedSeconds ?: 0L })
            .distinctBy { LANG_TAG.replace(it.title, "").trim().lowercase() }
            .filter { LANG_TAG.replace(it.title, "").trim().lowercase() !in seenTitles }
            .take(max)
            .toList()
    }

    /**
     * "Acción, Drama/Suspense" gives ["acción", "drama", "suspense"]; empty pieces are dropped.
     */
    private fun genres(item: CatalogItem): List<String> =
        item.genre.orEmpty().split(',', '/', '|')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }

    /**
     * Identity of a work across its copies: lowercased, diacritics folded, split into
     * letter/digit tokens; `(year)` and quality parentheses dropped, trailing language
     * words removed (the first token always stays). A key only, never displayed.
     */
    fun workKey(title: String): String {
        val out = StringBuilder(title.length)
        val tokens = ArrayList<String>(8)
        var i = 0
        val n = title.length
        while (i < n) {
            val c = title[i]
            // Only a parenthesis with a closing ')' after it is checked for a year or quality
            // marker. Anything else, "(LAT)" included, is tokenized like plain text.
            if (c == '(') {
                val close = title.indexOf(')', i + 1)
                if (close > i) {
                    val inner = title.substring(i + 1, close).trim().lowercase()
                    // Only four-digit 19xx/20xx years are dropped; "(1899)" or "(2026a)" stay as
                    // tokens.
                    val isYear = inner.length == 4 && inner.all { it.isDigit() } &&
                        (inner.startsWith("19") || inner.startsWith("20"))
                    if (isYear || inner in QUALITY_WORDS) {
                        i = close + 1
                        // Flushing here keeps the words on either side of the dropped parenthesis
                        // as separate tokens.
                        flush(out, tokens)
                        continue
                    }
                }
            }
            // The first char of the NFD form is the base letter, so 'ú' becomes 'u' and 'ñ'
            // becomes 'n'. Letters with no ASCII base fall outside a–z and act as separators.
            val base = if (c < '\u0080') c.lowercaseChar()
            else Normalizer.normalize(c.toString(), Normalizer.Form.NFD)[0].lowercaseChar()
            if (base in 'a'..'z' || base in '0'..'9') out.append(base) else flush(out, tokens)
            i++
        }
        flush(out, tokens)
        // Example: "Cabeza (LAT) (2026)" gives tokens [cabeza, lat]; the year is dropped and the
        // trailing "lat" removed, leaving "cabeza". A title that is only "Lat" keeps its single
        // token.
        while (tokens.size > 1 && tokens.last() in LANG_WORDS) tokens.removeAt(tokens.size - 1)
        return tokens.joinToString(" ")
    }

    private fun flush(sb: StringBuilder, tokens: MutableList<String>) {
        if (sb.isNotEmpty()) {
            tokens.add(sb.toString())
            sb.setLength(0)
        }
    }

    /** Preference among copies by language tag: LAT first, then ESP/CAST, DUAL, untagged, SUB, anything else. */
    private fun versionRank(title: String): Int = when (LANG_TAG.find(title)?.groupValues?.get(1)?.uppercase()) {
        "LAT" -> 0
        "ESP", "CAST" -> 1
        "DUAL" -> 2
        // An untagged copy ranks after LAT, ESP/CAST and DUAL but ahead of SUB and unlisted tags.
        null -> 3
        "SUB" -> 4
        else -> 5
    }

    /** Category name without parenthesized parts and slash dates; the full name if nothing is left. */
    fun shortCategory(name: String): String {
        val s = SLASH_DATE.replace(PARENS.replace(name, ""), "").trim()
        // A name made only of a date or parenthesized parts falls back to the full name rather
        // than becoming empty.
        return if (s.isEmpty()) name else s
    }

    fun yearOf(item: CatalogItem): Int? = itemYear(item)

    /** `"2024 · 4K · LAT"`-style card subtitle; null when there is nothing to show. */
    fun cardSubtitle(item: CatalogItem): String? {
        val s = (listOfNotNull(itemYear(item)?.toString()) + titleTags(item.title)).joinToString(" · ")
        return s.takeIf { it.isNotEmpty() }
    }

    /** Year from the feed's year field, else from a `(19xx)`/`(20xx)` in the title. */
    private fun itemYear(item: CatalogItem): Int? {
        // Only the first four characters are read, so "2024-05-01" gives 2024. A non-numeric start
        // falls through to the title.
        item.year?.take(4)?.toIntOrNull()?.let { return it }
        // The match includes the parentheses, which are trimmed off before parsing: "(2024)" gives
        // 2024.
        return YEAR_IN_TITLE.find(item.title)?.value?.trim('(', ')')?.toIntOrNull()
    }

    /**
     * Shelves for trending titles: each row's titles matched to catalogue items of the row's
     * kind by work identity (title, else original title), preferring a copy within a year of
     * the trending year, then the best language version and the newest. Rows without any
     * match are left out.
     */
    fun trendShelves(
        items: List<CatalogItem>,
        rows: List<TrendRow>,
        max: Int = 20,
    ): List<Pair<String, List<CatalogItem>>> {
        if (rows.isEmpty()) return emptyList()
        val kinds = rows.map { it.kind }.toSet()
        val byWork = HashMap<Pair<String, ContentKind>, MutableList<CatalogItem>>()
        for (item in items) {
            // Cam rips are never matched to a trending title.
            if (item.kind !in kinds || CAM.containsMatchIn(item.title)) continue
            val work = workKey(item.title)
            if (work.isEmpty()) continue
            byWork.getOrPut(work to item.kind) { ArrayList() }.add(item)
        }
        val order = compareBy<CatalogItem> { versionRank(it.title) }.thenByDescending { it.addedSeconds ?: 0L }
        fun pick(title: String?, kind: ContentKind, year: Int?): CatalogItem? {
            if (title == null) return null
            val list = byWork[workKey(title) to kind] ?: return null
            // With no trending year, the best language copy wins, then the newest.
            if (year == null) return list.minWithOrNull(order)
            // A copy dated within one year of the trending year is preferred: 2023, 2024 or 2025
            // for 2024.
            val sameYear = list.filter { c -> itemYear(c)?.let { kotlin.math.abs(it - year) <= 1 } == true }
            if (sameYear.isNotEmpty()) return sameYear.minWithOrNull(order)
            // When no copy is close in year, only undated copies qualify. Copies with a distant
            // year are never picked.
            return list.filter { itemYear(it) == null }.minWithOrNull(order)
        }
        return rows.mapNotNull { row ->
            val found = row.titles.mapNotNull { t ->
                pick(t.title, row.kind, t.year) ?: pick(t.original, row.kind, t.year)
            }.distinctBy { it.key }.take(max)
                .sortedByDescending { it.rating?.takeIf { r -> r > 0.0 && r < 10.0 } ?: -1.0 }
            if (found.isEmpty()) null else row.title to found
        }
    }

    /** Series with a known add time, most recently updated first. */
    fun updatedSeries(items: List<CatalogItem>, max: Int = 20): List<CatalogItem> =
        items.asSequence()
            .filter { it.kind == ContentKind.SERIES && it.addedSeconds != null }
            .sortedByDescending { it.addedSeconds }
            .take(max)
            .toList()
}
