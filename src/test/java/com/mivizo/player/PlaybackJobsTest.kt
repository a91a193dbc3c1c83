/*
 * Robolectric tests that drive playback through MainViewModel and its coordinator against a
 * StubServer's streams. Each test logs in, calls vm.play, and then polls the model's state with
 * until, which runs the main looper. The tests then check the coordinator's panels, the player's
 * visibility, the error text and the retry counters. setUp clears the settings store and sets the
 * device memory before it builds the model. tearDown releases the coordinator before it closes the
 * server.
 */
package com.mivizo.player

import android.app.ActivityManager
import android.app.Application
import android.content.res.Configuration
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.mivizo.StubServer
import com.mivizo.app.AppModule
import com.mivizo.app.MainViewModel
import com.mivizo.app.R
import com.mivizo.app.settingsStore
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.core.WatchProgress
import java.time.Duration
import java.util.Locale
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
import org.robolectric.shadows.ShadowToast

/** Playback jobs through MainViewModel and its PlaybackCoordinator against the provider stand-in's streams. */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    /**
     * One application context serves the settings store, the model and the Spanish string lookup
     * in msg.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var provider: StubServer
    private lateinit var vm: MainViewModel
    /**
     * A getter rather than a stored value, so it always reads the coordinator of the model built
     * in the current setUp.
     */
    private val coordinator get() = vm.coordinator

    @Before
    fun setUp() {
        System.setProperty("mivizo.trends", "")
        System.setProperty("mivizo.ficha", "")
        provider = StubServer("xtream_provider", setting = "provider")
        // Clearing the store keeps settings saved by an earlier test out of this one.
        runBlocking { app.settingsStore.edit { it.clear() } }
        // A 4 GB device: DeviceCapacity gives it four panels, so the account's limit decides.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000L })
        // The model is built after the memory info is set, so anything it reads from
        // ActivityManager at construction sees the 4 GB total.
        vm = MainViewModel(app, AppModule.repository(app), AppModule.coordinator(app))
    }

    @After
    fun tearDown() {
        // The players are released first, while the server that feeds their streams is still up.
        coordinator.release()
        provider.close()
    }

    /** Runs the main looper (and its clock) until [done] holds. */
    private fun until(what: String, done: () -> Boolean) {
        // This is a real-time 20 s budget; a failure message carries the model's current error to
        // show why the wait stalled.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (error=${vm.state.value.error})" }
            // Each pass moves the looper clock 50 ms, so the 1.5 s and 3 s retry waits take 30 and
            // 60 passes. The sleep gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun login(user: String = "demo", password: String = "demo123") {
        vm.login("Casa", user, password, null)
        // Items must be loaded too, because item() looks them up in the catalog.
        until("login") { vm.state.value.let { it.account != null && !it.loading && it.items.isNotEmpty() } }
    }

    /**
     * Throws if the catalog has no item of that kind and id.
     */
    private fun item(kind: ContentKind, id: String): CatalogItem = vm.state.value.items.first { it.kind == kind && it.id == id }

    /**
     * Returns null when no panel holds the item's key.
     */
    private fun panel(item: CatalogItem) = coordinator.panels.value.firstOrNull { it.request.key == item.key }

    /**
     * The expected text is looked up in a Spanish copy of the configuration, so a check passes
     * only if the model's error text is in that locale.
     */
    private fun msg(id: Int) = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag("es")) }
    ).getString(id)

    @Test
    fun movieResumesFromItsSavedPositionAndSavesProgressOnClose() {
        login()
        val movie = item(ContentKind.MOVIE, "201")
        // The saved position is 2,000 ms of a 5,820,000 ms duration, so playback should start 2 s
        // in.
        vm.saveProgress(WatchProgress(movie.key, 2_000, 5_820_000, System.currentTimeMillis()))
        vm.play(movie)
        until("player") { vm.playerVisible.value }
        val panel = panel(movie)!!
        assertTrue(panel.request.uri.endsWith("/movie/demo/demo123/201.mp4"))
        assertEquals(2_000L, panel.request.startPositionMs)
        // The 4 s sample's duration is known once the stream is prepared.
        until("duration") { (coordinator.position(movie.key)?.second ?: 0) > 0 }
        // position returns the pair (position, duration); a first value of at least 2,000 shows
        // that the start position was applied.
        assertTrue(coordinator.position(movie.key)!!.first >= 2_000)
        // The close button: positions are saved, then the model closes the player.
        savePositions(coordinator, mutableStateOf<(WatchProgress) -> Unit>({ vm.saveProgress(it) }))
        vm.playerClosed()
        // The 3–5 s window matches the 4 s sample, not the 5,820,000 saved earlier, which proves
        // the progress was rewritten from the player.
        until("saved") { vm.state.value.progress.any { it.key == movie.key && it.durationMs in 3_000..5_000 } }
        assertFalse(vm.playerVisible.value)
    }

    @Test
    fun expiredLineRefusesPlayback() {
        login("brief", "brief123")
        // expiresAtSeconds times 1,000 gives milliseconds; the sleep ends 500 ms past expiry, or
        // is skipped if expiry has already passed.
        val expiry = vm.state.value.account!!.info.expiresAtSeconds!! * 1000
        Thread.sleep((expiry - System.currentTimeMillis() + 500).coerceAtLeast(0))
        vm.play(item(ContentKind.MOVIE, "201"))
        until("refusal") { vm.state.value.error != null }
        assertEquals(msg(R.string.error_expired), vm.state.value.error)
        // No panel is created for the refused request.
        assertTrue(coordinator.panels.value.isEmpty())
        assertFalse(vm.playerVisible.value)
    }

    @Test
    fun channelPreviewPlaysWithoutOpeningThePlayer() {
        login()
        val channel = item(ContentKind.LIVE, "101")
        vm.play(channel, preview = true)
        until("preview") { panel(channel) != null && vm.state.value.previewItem?.key == channel.key }
        assertEquals(ContentKind.LIVE, panel(channel)!!.request.kind)
        assertTrue(panel(channel)!!.request.uri.endsWith("/live/demo/demo123/101.ts"))
        assertFalse(vm.playerVisible.value)
        // Opening the previewed channel keeps its panel and shows the player.
        val player = panel(channel)!!.player
        vm.play(channel)
        until("player") { vm.playerVisible.value }
        // Identity check: the preview's player object is reused, not rebuilt.
        assertTrue(panel(channel)!!.player === player)
    }

    @Test
    fun panelsUpToTheLimitThenRefusalAndTheAudiblePanelSwitches() {
        login() // demo: two connections
        val movie = item(ContentKind.MOVIE, "201")
        val channel = item(ContentKind.LIVE, "101")
        vm.play(movie)
        until("player") { vm.playerVisible.value }
        assertTrue(coordinator.canAddPanel)
        vm.play(channel, add = true)
        until("second panel") { coordinator.panels.value.size == 2 }
        assertFalse(coordinator.canAddPanel)
        // A third panel would exceed the account's two connections.
        vm.play(item(ContentKind.LIVE, "102"), add = true)
        until("refusal") { vm.state.value.error != null }
        assertEquals(msg(R.string.error_limit), vm.state.value.error)
        assertEquals(2, coordinator.panels.value.size)

        // The first panel is the audible one; a click moves the audio, muting the other.
        assertTrue(panel(movie)!!.isAudible && !panel(channel)!!.isAudible)
        // The audible panel plays at volume 1f; a muted one plays at 0f.
        assertEquals(1f, panel(movie)!!.player.volume)
        coordinator.onPanelClick(panel(channel)!!)
        assertTrue(panel(channel)!!.isAudible && !panel(movie)!!.isAudible)
        assertEquals(0f, panel(movie)!!.player.volume)
        assertEquals(1f, panel(channel)!!.player.volume)
        // Removing the audible panel gives the audio back and frees a place.
        coordinator.remove(channel.key)
        assertTrue(panel(movie)!!.isAudible && coordinator.canAddPanel)
    }

    @Test
    fun retryableErrorRetriesAndFatalOneShows() {
        login()
        val down = item(ContentKind.MOVIE, "281") // HTTP 503
        vm.play(down)
        // While retrying, errorCode stays null.
        until("retrying") { panel(down)?.retrying == true }
        assertNull(panel(down)!!.errorCode)
        // Two retries (1.5 s, 3 s), then the error and its code stay on the panel.
        until("error shown") { panel(down)?.errorCode != null }
        assertEquals(2004, panel(down)!!.errorCode)
        assertFalse(panel(down)!!.retrying)
        // The toast shows the same code as the panel.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2004"))
        assertTrue(coordinator.diagnostics(panel(down)!!, coordinator.metrics.value).contains("retries=2"))

        val broken = item(ContentKind.MOVIE, "282") // not a media file
        vm.play(broken)
        var retried = false
        // retried is latched across polls because a brief retrying state could fall between two
        // checks. The 3000..3999 range asserted below is the fatal one.
        until("fatal error") { retried = retried || panel(broken)?.retrying == true; panel(broken)?.errorCode != null }
        assertFalse(retried)
        assertTrue(panel(broken)!!.errorCode!! in 3000..3999)
    }
}
