/*
 * Exercises MainViewModel, with the repository and coordinator from AppModule, against the
 * xtream_provider script. It covers login refusals and success, the cache-first start, section,
 * category and query filters, favorites, watch progress, the parental PIN, language, refresh and
 * session revalidation. Each test gets a fresh provider process and cleared settings and drives
 * the model only through its public calls. It waits with until, which idles Robolectric's main
 * looper, and its clock, until the state matches. Persisted results are read back through
 * LocalSettings or the repository.
 */
package com.mivizo.app

import android.app.Application
import android.content.res.Configuration
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mivizo.StubServer
import com.mivizo.core.AdultContent
import com.mivizo.core.ContentKind
import com.mivizo.core.WatchProgress
import com.mivizo.feature.catalog.SunsetSection
import com.mivizo.feature.catalog.SunsetUiState
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each model job through MainViewModel, the real repository and the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Reassigned when the revalidation test restarts the provider. tearDown closes whichever
     * process is current.
     */
    private lateinit var provider: StubServer

    @Before
    fun setUp() {
        // System properties outlive a single test in this JVM, so both endpoints are blanked on
        // every start.
        System.setProperty("mivizo.trends", "")
        System.setProperty("mivizo.ficha", "")
        // The provider setting points mivizo.provider at this process's port.
        provider = StubServer("xtream_provider", setting = "provider")
        // The settings store lives once per process: every test starts from empty settings.
        runBlocking { app.settingsStore.edit { it.clear() } }
    }

    @After
    fun tearDown() = provider.close()

    /**
     * Each call builds a new model. What one model persists, such as the saved account, is seen by
     * the next one through the app's settings.
     */
    private fun model() = MainViewModel(app, AppModule.repository(app), AppModule.coordinator(app))

    /** Runs the main looper (and its clock) until [done] holds for the state. */
    private fun MainViewModel.until(what: String, done: (SunsetUiState) -> Boolean): SunsetUiState {
        // The 20-second limit is wall-clock time. Each round also moves the looper clock by 50 ms,
        // so delayed work runs while waiting.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val s = state.value
            if (done(s)) return s
            // On timeout the message carries the last error and loading flag.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (error=${s.error}, loading=${s.loading})" }
            Thread.sleep(10)
        }
    }

    /** Lets pending work finish when nothing in the state is expected to change. */
    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // idle() runs only work that is due now and leaves the clock where it is, unlike
            // until.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Resolves a string in the given locale, Spanish by default, matching the model's starting
     * language.
     */
    private fun msg(id: Int, language: String = "es") = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
    ).getString(id)

    private fun loggedIn(vm: MainViewModel = model()): MainViewModel {
        vm.login("Casa", "demo", "demo123", null)
        // Waits for the account, at least one item and a ready list, not just the end of loading.
        vm.until("login") { it.account != null && !it.loading && it.items.isNotEmpty() && it.listReady }
        return vm
    }

    private fun MainViewModel.show(section: SunsetSection) =
        also { section(section) }.until("section $section") { it.listReady && it.visibleSection == section }

    @Test
    fun loginSucceedsAndEachRefusalShowsItsMessage() {
        val vm = model()
        // The blank username refusal is set synchronously, as is the malformed server refusal
        // below, so neither waits.
        vm.login("", " ", "demo123", null)
        assertEquals(msg(R.string.error_credentials_empty), vm.state.value.error)
        vm.login("", "demo", "demo123", "http://bad host")
        assertEquals(msg(R.string.error_server_invalid), vm.state.value.error)
        vm.login("", "demo", "wrong", null)
        // The wrong password and the expired user need a provider round-trip, so these wait for an
        // error.
        assertEquals(msg(R.string.error_unauthorized), vm.until("unauthorized") { it.error != null }.error)
        vm.login("", "expired", "old123", provider.url)
        assertEquals(msg(R.string.error_expired), vm.until("expired") { it.error != null }.error)
        assertNull(vm.state.value.account)

        val s = loggedIn(vm).state.value
        assertEquals("Casa", s.account!!.label)
        assertNull(s.error)
        assertFalse(s.fromCache)
        assertFalse(s.providerUsesHttps)
        assertEquals(setOf(ContentKind.LIVE, ContentKind.MOVIE, ContentKind.SERIES), s.items.map { it.kind }.toSet())
        assertEquals(listOf(s.account!!.id), s.savedAccounts.map { it.id })
    }

    @Test
    fun savedAccountStartShowsTheCacheFirstAndDownloadsStaleKinds() {
        val id = loggedIn().state.value.account!!.id
        // The live list is made older than its 30 minutes, the other kinds stay fresh.
        val stale = System.currentTimeMillis() - 31 * 60_000
        runBlocking { LocalSettings(app).markCatalogRefreshed(id, ContentKind.LIVE, stale) }

        // This fresh model gets no login call; it starts from the account saved by the first one.
        val vm = model()
        var cacheFirst = false
        // Dispatchers.Unconfined runs the collector on each emission in the emitting thread, so
        // the brief cache-first state is seen before until reaches the loaded one.
        val watch = vm.state.onEach {
            if (it.fromCache && it.loading && it.items.isNotEmpty()) cacheFirst = true
        }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        val s = vm.until("stored login") { it.account?.id == id && !it.loading && !it.fromCache }
        watch.cancel()
        assertTrue(cacheFirst)
        assertTrue(s.items.any { it.kind == ContentKind.LIVE })
        val stamps = runBlocking { LocalSettings(app).catalogRefreshed(id) }
        // Only a newer LIVE stamp shows that the stale kind was downloaded again.
        assertTrue(stamps.getValue(ContentKind.LIVE) > stale)
    }

    @Test
    fun sectionCategoryAndQueryFilterWithTheAdultPoolBehindTheLock() {
        val vm = loggedIn()
        // The adult keys come from the loaded categories, and the rest of the test needs at least
        // one.
        val keys = AdultContent.keys(vm.state.value.categories)
        assertTrue(keys.isNotEmpty())
        val home = vm.show(SunsetSection.HOME)
        assertTrue(home.visibleItems.isNotEmpty() && home.visibleItems.none { AdultContent.isAdult(it, keys) })
        // adultCount counts the adult items of the whole list even though Home shows none of them.
        assertEquals(home.items.count { AdultContent.isAdult(it, keys) }, home.adultCount)
        assertTrue(home.liveItems.isNotEmpty() && home.liveItems.all { it.kind == ContentKind.LIVE })

        var s = vm.show(SunsetSection.MOVIES)
        assertTrue(s.visibleItems.isNotEmpty())
        assertTrue(s.visibleItems.all { it.kind == ContentKind.MOVIE && !AdultContent.isAdult(it, keys) })
        val movie = s.visibleItems.first()
        vm.category(movie.categoryId)
        s = vm.until("category") { it.listReady && it.visibleCategoryId == movie.categoryId }
        assertTrue(movie in s.visibleItems && s.visibleItems.all { it.categoryId == movie.categoryId })
        vm.category(null)
        // Upper-casing the title shows that matching ignores case, and the movie must rank first
        // while the Movies section still applies.
        vm.query(movie.title.uppercase())
        s = vm.until("query") { it.visibleItems.firstOrNull()?.key == movie.key }
        assertTrue(s.visibleItems.all { it.kind == ContentKind.MOVIE })
        vm.query("zzqqxx")
        vm.until("no match") { it.visibleItems.isEmpty() }

        // Locked: Adultos asks for a PIN (none set yet: create) and the section stays.
        vm.section(SunsetSection.ADULT)
        // No PIN exists yet, so the lock asks to create one and the section stays on Movies.
        assertEquals("create", vm.state.value.pinMode)
        assertEquals(SunsetSection.MOVIES, vm.state.value.section)
        vm.dismissPin()
        // With no PIN set, turning the lock off takes effect at once, so Adultos then opens
        // without a prompt.
        vm.parentalLock(false)
        s = vm.show(SunsetSection.ADULT)
        assertTrue(s.visibleItems.isNotEmpty() && s.visibleItems.all { AdultContent.isAdult(it, keys) })
    }

    @Test
    fun favoritesToggleAndFillMiLista() {
        val vm = loggedIn()
        val movie = vm.show(SunsetSection.MOVIES).visibleItems.first()
        vm.favorite(movie)
        vm.until("favorite") { movie.key in it.favorites }
        assertEquals(listOf(movie), vm.show(SunsetSection.FAVORITES).visibleItems)
        val id = vm.state.value.account!!.id
        // Favorites are stored per account id as item keys.
        assertEquals(setOf(movie.key), runBlocking { vm.repository.favorites(id) })
        vm.favorite(movie)
        vm.until("unfavorite") { it.favorites.isEmpty() && it.visibleItems.isEmpty() }
    }

    @Test
    fun progressFillsTheContinueRowAndClearHistoryEmptiesIt() {
        val vm = loggedIn()
        val id = vm.state.value.account!!.id
        // Destructuring needs at least two visible movies.
        val (first, second) = vm.show(SunsetSection.MOVIES).visibleItems
        val now = System.currentTimeMillis()
        vm.saveProgress(WatchProgress(first.key, 120_000, 600_000, now - 1000))
        vm.saveProgress(WatchProgress(second.key, 60_000, 600_000, now))
        // Nothing is recorded without a position, and a finished one leaves the row.
        vm.saveProgress(WatchProgress(first.key, 0, 600_000, now))
        var s = vm.until("continue row") { it.continueItems.size == 2 }
        // The most recent comes first: second (now) before first (now - 1000).
        assertEquals(listOf(second.key, first.key), s.continueItems.map { it.key })
        assertEquals(120_000L, runBlocking { vm.repository.progress(id) }.first { it.key == first.key }.positionMs)
        // 590_000 of 600_000 counts as finished and drops the second movie from the row.
        vm.saveProgress(WatchProgress(second.key, 590_000, 600_000, now + 1))
        s = vm.until("finished") { it.continueItems.size == 1 }
        assertEquals(first.key, s.continueItems.single().key)

        vm.clearHistory()
        vm.until("cleared") { it.progress.isEmpty() && it.continueItems.isEmpty() }
        assertTrue(runBlocking { vm.repository.progress(id) }.isEmpty())
    }

    @Test
    fun pinCreateChangeUnlockAndDisable() {
        val vm = loggedIn()
        vm.adultSection()
        assertEquals("create", vm.state.value.pinMode)
        // A two-digit PIN is refused at once.
        vm.pin("12")
        assertTrue(vm.state.value.pinError)
        vm.pin("1234")
        // Creating the PIN also unlocks Adultos and enters it.
        var s = vm.until("created") { it.section == SunsetSection.ADULT && it.pinMode == null }
        assertTrue(s.hasPin && s.adultUnlocked)
        vm.lockAgain()
        // lockAgain goes back to Home as well as locking.
        assertEquals(SunsetSection.HOME, vm.state.value.section)
        assertTrue(vm.state.value.adultLocked)

        vm.changePin()
        assertEquals("change_old", vm.state.value.pinMode)
        vm.pin("9999")
        vm.until("old pin refused") { it.pinError }
        vm.pin("1234")
        vm.until("new pin asked") { it.pinMode == "change_new" }
        vm.pin("5678")
        vm.until("changed") { it.pinMode == null }

        vm.section(SunsetSection.ADULT)
        // The lock was never turned off, so Adultos now asks to unlock with the stored PIN.
        assertEquals("unlock", vm.state.value.pinMode)
        vm.pin("1234")
        vm.until("old pin no longer opens") { it.pinError }
        vm.pin("5678")
        s = vm.until("unlocked") { it.listReady && it.visibleSection == SunsetSection.ADULT && it.adultUnlocked }
        assertTrue(s.visibleItems.isNotEmpty())

        // Turning the lock off needs the PIN.
        vm.parentalLock(false)
        // With a PIN set, turning the lock off asks for it in disable mode.
        assertEquals("disable", vm.state.value.pinMode)
        vm.pin("0000")
        // A wrong PIN leaves the lock on.
        assertTrue(vm.until("wrong pin") { it.pinError }.parentalLock)
        vm.pin("5678")
        vm.until("lock off") { !it.parentalLock && it.pinMode == null }
        // The off state is persisted, not only shown.
        assertFalse(runBlocking { LocalSettings(app).parentalLock.first() })
    }

    @Test
    fun parentalLockOnLeavesAdultosAndOffWithoutPinAppliesAtOnce() {
        val vm = loggedIn()
        // The lock is on by default after login.
        assertTrue(vm.state.value.parentalLock)
        vm.parentalLock(false)
        // No PIN has been set, so turning the lock off applies synchronously.
        assertFalse(vm.state.value.adultLocked)
        vm.show(SunsetSection.ADULT)
        vm.parentalLock(true)
        // The setting written by the first call is read back asynchronously: wait for the last one.
        vm.until("home, locked") { it.section == SunsetSection.HOME && it.adultLocked }
        settle(300)
        assertTrue(runBlocking { LocalSettings(app).parentalLock.first() })
        vm.section(SunsetSection.ADULT)
        // Turning the lock back on sets no PIN, so Adultos still asks to create one.
        assertEquals("create", vm.state.value.pinMode)
    }

    @Test
    fun languageSwitchesMessages() {
        val vm = model()
        vm.setLanguage("en")
        vm.until("english") { it.language == "en" }
        vm.login("", "", "", null)
        // After the switch, refusal messages come from the English resources.
        assertEquals(msg(R.string.error_credentials_empty, "en"), vm.state.value.error)
        vm.setLanguage("fr")
        // An unsupported language falls back to Spanish.
        vm.until("back to spanish") { it.language == "es" }
        vm.login("", "", "", null)
        assertEquals(msg(R.string.error_credentials_empty), vm.state.value.error)
    }

    @Test
    fun refreshDownloadsEveryKindAgain() {
        val vm = loggedIn()
        val id = vm.state.value.account!!.id
        val before = System.currentTimeMillis()
        val count = vm.state.value.items.size
        vm.refresh()
        // refresh sets loading synchronously.
        assertTrue(vm.state.value.loading)
        val s = vm.until("refreshed") { !it.loading }
        assertNull(s.error)
        assertEquals(count, s.items.size)
        val stamps = runBlocking { LocalSettings(app).catalogRefreshed(id) }
        // Every kind except EPISODE gets a stamp at or after the start of the refresh.
        assertTrue(ContentKind.entries.filter { it != ContentKind.EPISODE }.all { (stamps[it] ?: 0) >= before })
    }

    @Test
    fun revalidationRunsAfterTenMinutesAndOnlyPermanentFailuresEndTheSession() {
        // The provider reads its users from this temp copy, named by XTREAM_DATA, so the test can
        // mark the user expired between requests.
        val data = File.createTempFile("provider", ".json")
        File("stubs/data/provider.json").copyTo(data, overwrite = true)
        val env = mapOf("XTREAM_DATA" to data.path)
        provider.close()
        provider = StubServer("xtream_provider", env, setting = "provider")
        val vm = loggedIn()
        val id = vm.state.value.account!!.id
        // Moves the looper clock by the given minutes, comes to the foreground and checks that the
        // session and the absent error are unchanged.
        fun foreground(minutes: Long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
            vm.onForeground()
            settle()
            assertEquals(id, vm.state.value.account?.id)
            assertNull(vm.state.value.error)
        }
        // The line expires at the provider; within 10 minutes nobody asks.
        val json = Gson().fromJson(data.readText(), JsonObject::class.java)
        json.getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == "demo" }
            .addProperty("status", "Expired")
        data.writeText(json.toString())
        // Less than 10 minutes have passed since login, so no revalidation sees the expiry.
        foreground(0)
        // Server down after 11 minutes: a transient failure keeps the session and retries 2 minutes later.
        provider.close()
        // After 11 minutes revalidation runs against the closed server; the failure is transient,
        // so the session stays.
        foreground(11)
        // Restarted on the old port, which mivizo.provider still names, so no setting is passed.
        provider = StubServer("xtream_provider", env, provider.port)
        // One minute after the failure the retry is not yet due, so the expiry is still unseen.
        foreground(1)
        // The second minute makes the retry due, and the provider now reports the user as Expired,
        // a permanent failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        vm.onForeground()
        val s = vm.until("session ended") { it.account == null }
        assertEquals(msg(R.string.error_expired), s.error)
        settle(300)
        // Ending the session also forgets the last account id.
        assertNull(runBlocking { LocalSettings(app).lastAccountId.first() })
    }
}
