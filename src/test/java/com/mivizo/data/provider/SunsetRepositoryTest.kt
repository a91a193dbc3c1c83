/*
 * Runs the repository under Robolectric against a StubServer that answers as the Xtream player
 * API, with the repository wired as AppModule builds it. One server serves the whole class: it is
 * started before the first test and closed after the last. Each test logs in and goes through
 * catalog download and cache, details and guide, favorites, watch progress, account removal or
 * refusals. Helpers wrap login and a full download, and refused checks the exact ProviderFailure
 * subtype that a call throws.
 */
package com.mivizo.data.provider

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mivizo.StubServer
import com.mivizo.app.AppModule
import com.mivizo.core.Account
import com.mivizo.core.CatalogRefresh
import com.mivizo.core.CatalogSnapshot
import com.mivizo.core.ContentKind
import com.mivizo.core.ProviderCredentials
import com.mivizo.core.ProviderFailure
import com.mivizo.core.WatchProgress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The repository's jobs as the app builds it (AppModule, preset server = the provider stub). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SunsetRepositoryTest {
    companion object {
        /**
         * Shared by all tests; lateinit because only the static start assigns it.
         */
        private lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            stub = StubServer("xtream_provider", setting = "provider")
        }

        @AfterClass @JvmStatic
        fun stop() {
            // System properties are JVM-wide, so clearing mivizo.provider keeps it from reaching
            // test classes that run later in the same process.
            System.clearProperty("mivizo.provider")
            stub.close()
        }
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own repository from
     * AppModule.
     */
    private val repository = AppModule.repository(ApplicationProvider.getApplicationContext())

    /**
     * Only user, password and server vary; the first argument stays empty in every login here.
     */
    private suspend fun login(user: String = "demo", password: String = "demo123", server: String = "") =
        repository.login("", user, password, server)

    /**
     * Downloads every kind in ORDER and ignores the per-kind callback.
     */
    private suspend fun download(account: Account): CatalogSnapshot =
        repository.catalog(account, CatalogRefresh.ORDER) { _, _ -> }

    /**
     * Inline, so suspend calls inside block run in the caller's coroutine. Catching only
     * ProviderFailure lets the AssertionError from fail escape when nothing is thrown, and a
     * different subtype fails assertTrue with the failure in its message.
     */
    private suspend inline fun <reified T : ProviderFailure> refused(block: () -> Unit) {
        try {
            block()
            fail("expected ${T::class.simpleName}")
        } catch (failure: ProviderFailure) {
            assertTrue("got $failure", failure is T)
        }
    }

    @Test
    fun loginDownloadsCachesAndPlaysTheCatalog() = runBlocking {
        val account = login()
        assertEquals("SUNSET", account.label)
        assertEquals(2, account.info.maxConnections)
        assertEquals(listOf(account.id), repository.savedAccounts().map { it.id })

        val published = mutableListOf<ContentKind>()
        // A kind is recorded only when it came with a non-null snapshot, so the check proves every
        // kind was published, in ORDER.
        val snapshot = repository.catalog(account, CatalogRefresh.ORDER) { kind, s -> if (s != null) published += kind }
        assertEquals(CatalogRefresh.ORDER, published)
        // 5 live, 7 movie and 2 series items, 14 in all, which the removal test counts again.
        assertEquals(mapOf(ContentKind.LIVE to 5, ContentKind.MOVIE to 7, ContentKind.SERIES to 2), snapshot.items.groupingBy { it.kind }.eachCount())
        assertEquals(8, snapshot.categories.size)

        // A second download of one kind replaces its rows; the cache holds the same catalog.
        repository.catalog(account, listOf(ContentKind.MOVIE)) { _, _ -> }
        // The key set is the same after the MOVIE-only reload, so the old movie rows were
        // replaced, not duplicated.
        val cached = repository.cachedCatalog(account)!!
        assertEquals(snapshot.items.map { it.key }.sorted(), cached.items.map { it.key }.sorted())
        assertEquals(snapshot.categories.toSet(), cached.categories.toSet())

        val movie = snapshot.items.first { it.key == "MOVIE:201" }
        // Movies play from /movie/user/password/id with their extension; the 5 000 start position
        // leaves the URI unchanged.
        assertEquals("${stub.url}/movie/demo/demo123/201.mp4", repository.playback(account, movie, 5_000).uri)
        val channel = snapshot.items.first { it.key == "LIVE:101" }
        // Live channels use /live/ with .ts.
        assertEquals("${stub.url}/live/demo/demo123/101.ts", repository.playback(account, channel, 0).uri)
    }

    @Test
    fun detailsGuideAndTheirCache() = runBlocking {
        val account = login()
        val items = download(account).items.associateBy { it.key }
        val movie = repository.details(account, items.getValue("MOVIE:201"))
        // details fills fields the list lacked: a 5820 s duration, the trailer in YouTube watch
        // form and the cast.
        assertEquals(5820L, movie.item.durationSeconds)
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", movie.item.trailerUrl)
        assertEquals(listOf("Ana Torres", "Luis Vega"), movie.item.cast)
        // The fetched duration is written back into the cached catalog row.
        assertEquals(5820L, repository.cachedCatalog(account)!!.items.first { it.key == "MOVIE:201" }.durationSeconds)

        val series = repository.details(account, items.getValue("SERIES:301"))
        // Episodes come back ordered by season, then number.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), series.episodes.map { it.season to it.number })
        // The second episode, season 1 number 2, has id 30102, the key the progress test uses.
        assertEquals("30102", series.episodes[1].item.id)

        val guide = repository.epg(account, items.getValue("LIVE:101"))
        assertEquals(listOf("Fútbol en vivo", "Resumen deportivo", "Boxeo estelar"), guide.map { it.title })

        // With the server unreachable, the saved details are read back.
        val offline = account.copy(credentials = ProviderCredentials("http://127.0.0.1:9/", "demo", "demo123"))
        // The saved episodes must match the online result, key for key and in order.
        assertEquals(series.episodes.map { it.item.key }, repository.details(offline, series.item).episodes.map { it.item.key })
    }

    @Test
    fun favoritesAreKeysThatToggle() = runBlocking {
        val id = login().id
        // Toggling adds an absent key and removes a present one; favorites are plain item keys.
        repository.toggleFavorite(id, "MOVIE:201")
        repository.toggleFavorite(id, "SERIES:301")
        assertEquals(setOf("MOVIE:201", "SERIES:301"), repository.favorites(id))
        repository.toggleFavorite(id, "MOVIE:201")
        assertEquals(setOf("SERIES:301"), repository.favorites(id))
    }

    @Test
    fun progressIsSavedIndexedAndCleared() = runBlocking {
        val account = login()
        val series = download(account).items.first { it.key == "SERIES:301" }
        // Details are loaded before any progress is saved; the index below links the episode to
        // SERIES:301.
        repository.details(account, series)
        // A favorite is added so the end can show that clearProgress leaves favorites alone.
        repository.toggleFavorite(account.id, "MOVIE:201")
        repository.saveProgress(account.id, WatchProgress("MOVIE:202", 60_000, 600_000, 1))
        repository.saveProgress(account.id, WatchProgress("EPISODE:30102", 30_000, 1_500_000, 2))
        assertEquals(setOf("MOVIE:202", "EPISODE:30102"), repository.progress(account.id).map { it.key }.toSet())

        // The index lists only EPISODE keys as episodes, maps the series to its watched episode
        // and maps each episode back to its series.
        val index = repository.progressIndex(account)
        assertEquals(listOf("EPISODE:30102"), index.episodes.map { it.key })
        assertEquals("EPISODE:30102", index.series.getValue("SERIES:301").episode.item.key)
        assertEquals("SERIES:301", index.episodeSeries["EPISODE:30102"])

        repository.clearProgress(account.id)
        assertTrue(repository.progress(account.id).isEmpty())
        assertTrue(repository.progressIndex(account).series.isEmpty())
        assertEquals(setOf("MOVIE:201"), repository.favorites(account.id))
    }

    @Test
    fun removingAnAccountDropsItAndItsRows() = runBlocking {
        val gone = login()
        // A second account on the same server, so removal must drop only one account's rows.
        val kept = login("soon", "soon123")
        download(gone)
        download(kept)
        repository.toggleFavorite(gone.id, "MOVIE:201")
        repository.saveProgress(gone.id, WatchProgress("MOVIE:201", 1_000, 10_000, 1))

        repository.removeAccount(gone.id)
        assertEquals(listOf(kept.id), repository.savedAccounts().map { it.id })
        assertNull(repository.cachedCatalog(gone))
        assertTrue(repository.favorites(gone.id).isEmpty() && repository.progress(gone.id).isEmpty())
        // The other account's cache still holds all 14 items.
        assertEquals(14, repository.cachedCatalog(kept)!!.items.size)
    }

    @Test
    fun expiredLinesWrongPasswordsAndBadServersAreRefused() = runBlocking {
        // Each refusal maps to its own ProviderFailure type; the bad server fails on the space in
        // its host.
        refused<ProviderFailure.Expired> { login("expired", "old123") }
        refused<ProviderFailure.Unauthorized> { login("demo", "wrong") }
        refused<ProviderFailure.InvalidServer> { login(server = "http://bad host:80") }
        // None of the refused logins left an account behind.
        assertTrue(repository.savedAccounts().isEmpty())

        // A line that ran out after the login plays nothing.
        val account = login()
        val movie = download(account).items.first { it.key == "MOVIE:201" }
        // Only the copied expiry differs from the working account, set one minute in the past, so
        // the refusal comes from that date.
        val lapsed = account.copy(info = account.info.copy(expiresAtSeconds = System.currentTimeMillis() / 1000 - 60))
        refused<ProviderFailure.Expired> { repository.playback(lapsed, movie, 0) }
    }
}
