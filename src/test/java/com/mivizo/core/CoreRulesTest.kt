/*
 * Checks the app's catalog rules with plain JUnit: which content kinds need a refresh and how
 * their stamps are stored as text, how live and movie categories and their items are ordered or
 * hidden, which categories count as adult, and how watch progress, episode titles and the program
 * guide are derived. Each test builds small Category, CatalogItem, WatchProgress or EpgEntry
 * values through local helpers and compares a rule's output with an expected list, set or number.
 * No state is shared between tests.
 */
package com.mivizo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    private fun live(id: String, name: String) = Category(id, name, ContentKind.LIVE)
    private fun movie(id: String, name: String) = Category(id, name, ContentKind.MOVIE)
    /**
     * Passes the id twice, so each item is also named after its id; the category defaults to
     * empty.
     */
    private fun item(id: String, kind: ContentKind, category: String = "") = CatalogItem(id, id, kind, category)

    @Test
    fun catalogRefreshStaleness() {
        val now = 100_000_000L
        // Without a cache every kind is stale, so the full ORDER comes back even with no stamps.
        assertEquals(CatalogRefresh.ORDER, CatalogRefresh.staleKinds(emptyMap(), now, hasCache = false))
        // LIVE is 30 minutes old, MOVIE 60 minutes old and SERIES stamped 1 ms in the future. The
        // expected result marks LIVE and the future SERIES stale while the older MOVIE stays
        // fresh, so the age limit depends on the kind.
        val stamps = mapOf(ContentKind.LIVE to now - 30 * 60_000, ContentKind.MOVIE to now - 60 * 60_000, ContentKind.SERIES to now + 1)
        assertEquals(listOf(ContentKind.LIVE, ContentKind.SERIES), CatalogRefresh.staleKinds(stamps, now, hasCache = true))
        // A kind with no stamp is stale: only MOVIE is missing here.
        assertEquals(listOf(ContentKind.MOVIE), CatalogRefresh.staleKinds(mapOf(ContentKind.LIVE to now, ContentKind.SERIES to now), now, true))
        // Unknown kinds (BOGUS), non-numeric values (MOVIE=x) and entries without '=' (junk) are
        // dropped instead of failing the decode.
        val decoded = CatalogRefresh.decode("LIVE=5;BOGUS=3;MOVIE=x;SERIES=7;junk")
        assertEquals(mapOf(ContentKind.LIVE to 5L, ContentKind.SERIES to 7L), decoded)
        // Encoding writes kind=stamp pairs joined by ';', the same form decode reads.
        assertEquals("LIVE=5;SERIES=7", CatalogRefresh.encode(decoded))
    }

    @Test
    fun liveCategoryOrder() {
        val categories = listOf(
            live("1", "Zeta"), live("2", "Deportes MX"), live("3", "TV México"), live("4", "Canal USO INTERNO"),
            live("5", "alfa"), movie("6", "Acción"), live("7", "México Noticias"),
        )
        val sorted = LiveCategoryOrder.sort(categories)
        // Trace: movie category 6 first, then the México categories 3 and 7, then Deportes MX,
        // then alfa before Zeta, so the name order ignores case; category 4 is left out.
        assertEquals(listOf("6", "3", "7", "2", "5", "1"), sorted.map { it.id })
        val hidden = LiveCategoryOrder.hiddenIds(categories)
        // Only the category carrying USO INTERNO is hidden.
        assertEquals(setOf("4"), hidden)
        val items = listOf(item("a", ContentKind.LIVE, "1"), item("b", ContentKind.LIVE, "4"), item("c", ContentKind.MOVIE, "6"),
            item("d", ContentKind.LIVE, "3"), item("e", ContentKind.LIVE, "99"))
        // b is dropped because its category is hidden, the rest follow their category's rank in
        // sorted, and e, whose category 99 is unknown, goes last.
        assertEquals(listOf("c", "d", "a", "e"), LiveCategoryOrder.sortItems(items, sorted, hidden).map { it.id })
    }

    @Test
    fun movieCategoryOrder() {
        val names = listOf("Zombies", "Aventuras cam", "Terror", "Estrenos", "Estrenos Enero", "clásicos", "By Netflix",
            "Estrenos Marzo", "Anime", "Estrenos Diciembre cam")
        val categories = names.mapIndexed { i, name -> movie("$i", name) } + live("L", "Noticias")
        // currentMonth = 3 makes Marzo the newest release month.
        val sorted = MovieCategoryOrder.sort(categories, currentMonth = 3)
        // Release categories with a month lead, counting back from March: Marzo, Enero, then
        // Diciembre. Plain Estrenos follows them. The other cam category sinks to the end of the
        // movies, and the live Noticias category trails after all movie ones.
        assertEquals(
            listOf("Estrenos Marzo", "Estrenos Enero", "Estrenos Diciembre cam", "Estrenos", "By Netflix", "Terror", "Anime",
                "clásicos", "Zombies", "Aventuras cam", "Noticias"),
            sorted.map { it.name },
        )
        val items = listOf(item("x", ContentKind.SERIES), item("m1", ContentKind.MOVIE, "0"), item("m2", ContentKind.MOVIE, "7"),
            item("m3", ContentKind.MOVIE, "zz"))
        // m2 (Estrenos Marzo) leads, m1 (Zombies) follows, m3 with the unknown category zz comes
        // after known ones, and the series item x ends the list.
        assertEquals(listOf("m2", "m1", "m3", "x"), MovieCategoryOrder.sortItems(items, sorted).map { it.id })
    }

    @Test
    fun adultContentMatchesKindAndCategory() {
        assertTrue(listOf("Adultos +18", "XXX", "Hot Movies", "SOLO ADULTOS").all(AdultContent::isAdultCategory))
        assertFalse(AdultContent.isAdultCategory("Deportes"))
        // Keys join kind and category id, so LIVE:9 and MOVIE:9 stay apart. Only the live 9 is
        // adult by its name, plus movie 7.
        val keys = AdultContent.keys(listOf(live("9", "Adultos +18"), movie("9", "Drama"), movie("7", "Porn")))
        assertEquals(setOf("LIVE:9", "MOVIE:7"), keys)
        assertTrue(AdultContent.isAdult(item("a", ContentKind.LIVE, "9"), keys))
        // Same category id as the adult live one, but the kind differs, so it is not adult.
        assertFalse(AdultContent.isAdult(item("b", ContentKind.MOVIE, "9"), keys))
    }

    @Test
    fun progressRules() {
        // Positions and durations are milliseconds; at and key default so most checks set only
        // those two.
        fun p(position: Long, duration: Long, at: Long = 0, key: String = "k") = WatchProgress(key, position, duration, at)
        // 57 000 of 60 000 is exactly 95%, which already counts as finished, not resumable; one
        // millisecond less is still resumable.
        assertFalse(Progress.isResumable(p(57_000, 60_000)))
        // A duration of 0 still allows resuming from a non-zero position.
        assertTrue(Progress.isResumable(p(56_999, 60_000)) && Progress.isResumable(p(5, 0)))
        assertFalse(Progress.isResumable(p(0, 60_000)))
        assertTrue(Progress.isFinished(p(57_000, 60_000)))
        // 300 of 60 000 is 0.5%, which reports as 1.
        assertEquals(1, Progress.percent(p(300, 60_000)))
        // 60 001 ms is just over one minute and counts as 2 remaining, so partial minutes round
        // up.
        assertEquals(2, Progress.remainingMinutes(p(0, 60_001)))
        assertNull(Progress.fraction(p(10, 0)))

        // The series name and the SxxEyy code are removed wherever they sit, leaving the episode's
        // own title.
        assertEquals("La tormenta", Progress.cleanEpisodeTitle("La Casa del Sol - S01E02 - La tormenta", "La Casa del Sol"))
        assertEquals("A Gadget Called Teddy", Progress.cleanEpisodeTitle("The Boys - A Gadget Called Teddy - S02E02", "The Boys"))
        assertEquals("Pilot", Progress.cleanEpisodeTitle("1x03 Pilot", null))

        val series = item("s", ContentKind.SERIES)
        val episodes = (1..3).map { Episode(item("e$it", ContentKind.EPISODE), 1, it) }
        // e2 is the most recent (at 9) but finished at 99 of 100. The expected e3 (at 7) is both
        // the episode after it and the latest unfinished one, ahead of e1 (at 5).
        val progress = mapOf(
            "EPISODE:e1" to p(10, 100, at = 5, key = "EPISODE:e1"),
            "EPISODE:e2" to p(99, 100, at = 9, key = "EPISODE:e2"),
            "EPISODE:e3" to p(20, 100, at = 7, key = "EPISODE:e3"),
        )
        assertEquals(episodes[2], Progress.seriesProgress("SERIES:s", series, episodes, progress)!!.episode)
        assertNull(Progress.seriesProgress("SERIES:s", series, episodes, emptyMap()))

        // The guide is out of order and x lasts zero seconds (25 to 25); x is never reported
        // below.
        val guide = listOf(EpgEntry("b", null, 10, 20), EpgEntry("a", null, 0, 10), EpgEntry("c", null, 20, 30), EpgEntry("x", null, 25, 25))
        assertEquals("b", Progress.epgCurrent(guide, 15)?.title)
        assertEquals(listOf("c"), Progress.epgUpcoming(guide, 15).map { it.title })
        // At 20 the slot ending at 20 is over and c, starting at 20, is current: start is
        // inclusive, end exclusive.
        assertEquals("c", Progress.epgCurrent(guide, 20)?.title)
        assertNull(Progress.epgCurrent(guide, 30))
        // Slot 0 to 600 s: 200 s elapsed gives 3 minutes (3.33 rounded down), and at 301 the 299 s
        // left give 5 minutes (4.98 rounded up).
        assertEquals(3 to 5, Progress.epgElapsedMinutes(EpgEntry("a", null, 0, 600), 200) to Progress.epgRemainingMinutes(EpgEntry("a", null, 0, 600), 301))
    }
}
