/*
 * Drives MainActivity in the default touch layout under Robolectric against a StubServer serving
 * the demo catalog, through text fields, the drawer menu and buttons. A memory rule runs before
 * the compose rule launches the activity, and Spanish strings come from a context built lazily.
 * Each test logs in, navigates with drawer() and checks both visible nodes and model state. Waits
 * allow up to 20 seconds, 30 for login.
 */
package com.mivizo.feature.catalog

import android.app.ActivityManager
import android.content.res.Configuration
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mivizo.StubServer
import com.mivizo.app.MainActivity
import com.mivizo.catalog.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

/** The touch shell (default, non-TV configuration) driven through MainActivity against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class PhoneTouchTest {
    companion object {
        private lateinit var provider: StubServer

        @JvmStatic @BeforeClass fun startProvider() {
            provider = StubServer("xtream_provider", setting = "provider")
        }

        @JvmStatic @AfterClass fun stopProvider() = provider.close()
    }

    // A 4 GB phone: DeviceCapacity leaves the account's limit (two) to decide the panels.
    @get:Rule(order = 0) val memory = object : ExternalResource() {
        // Runs before the activity starts, since order 0 precedes the compose rule.
        override fun before() {
            val am = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ActivityManager::class.java)
            shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000L })
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read afresh from the model on each access.
     */
    private val state get() = rule.activity.model.state.value
    // The UI speaks the app's language (Spanish by default), not the host locale.
    private val es by lazy {
        // Lazy because rule.activity exists only once the compose rule has started it.
        rule.activity.createConfigurationContext(Configuration(rule.activity.resources.configuration).apply { setLocale(Locale("es")) })
    }
    /**
     * Formats with arguments, such as the season number.
     */
    private fun str(id: Int, vararg args: Any) = es.getString(id, *args)
    private fun exists(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(20_000) { exists(m) }
    /**
     * Requires a clickable node carrying the text and clicks the last match.
     */
    private fun tap(text: String) {
        val m = hasText(text) and hasClickAction()
        waitFor(m)
        rule.onAllNodes(m).onLast().performClick()
    }
    /**
     * No click action is required on the text node: performClick sends a touch at its position.
     */
    private fun tapText(text: String) {
        waitFor(hasText(text))
        rule.onAllNodes(hasText(text)).onLast().performClick()
    }

    /** Skips the intro if it still plays, logs in as demo with a blank server (= preset, the stand-in). */
    private fun login() {
        // The username field is found as an editable node showing the username label.
        waitFor(hasSetTextAction() and hasText(str(R.string.username)))
        // The intro is skipped only if its button still exists.
        if (exists(hasText(str(R.string.intro_skip_touch)))) rule.onAllNodes(hasText(str(R.string.intro_skip_touch))).onLast().performClick()
        rule.onNode(hasSetTextAction() and hasText(str(R.string.username))).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText(str(R.string.password))).performTextInput("demo123")
        tap(str(R.string.login))
        // Up to 30 s for the account, catalog items and the end of the intro.
        rule.waitUntil(30_000) { state.account != null && state.items.isNotEmpty() && !rule.activity.showIntro }
    }

    private fun drawer(label: String) {
        // The drawer opens from the Menu button, then the label is tapped and the UI left idle.
        rule.onNode(hasContentDescription("Menu")).performClick()
        tap(label)
        rule.waitForIdle()
    }

    @Test fun loginReachesHome() {
        login()
        assertEquals(SunsetSection.HOME, state.section)
        waitFor(hasText(str(R.string.recently_added)))
    }

    @Test fun drawerSwitchesSections() {
        login()
        drawer("Películas")
        assertEquals(SunsetSection.MOVIES, state.section)
        waitFor(hasText("Ciudad de Fuego"))
        drawer("Canales en Vivo")
        assertEquals(SunsetSection.LIVE, state.section)
        waitFor(hasText("Deportes Uno HD"))
    }

    @Test fun livePreviewThenPlay() {
        login()
        drawer("Canales en Vivo")
        tapText("Noticias 24")
        // The first tap only previews LIVE:103; the player stays closed.
        rule.waitUntil(20_000) { state.previewItem?.key == "LIVE:103" }
        assertTrue(!rule.activity.model.playerVisible.value)
        // A second tap on the previewed channel starts playback.
        tapText("Noticias 24")
        rule.waitUntil(20_000) { rule.activity.model.playerVisible.value }
    }

    @Test fun movieDetailAddsToMiLista() {
        login()
        drawer("Películas")
        tapText("Ciudad de Fuego")
        tap(str(R.string.add_favorite))
        // The key lands in favorites and the button turns into remove.
        rule.waitUntil(20_000) { "MOVIE:202" in state.favorites }
        waitFor(hasText(str(R.string.remove_favorite)))
        // Back from the detail goes through the dispatcher on the UI thread.
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        drawer("Mi Lista")
        waitFor(hasText("Ciudad de Fuego"))
    }

    @Test fun seriesSeasonsAndEpisodes() {
        login()
        drawer("Series")
        tapText("La Casa del Sol")
        // Season 1 is shown first: its episode is present and season 2's is not.
        waitFor(hasText("El regreso"))
        assertTrue(!exists(hasText("Nuevos huéspedes")))
        // season_number is formatted with 2 to find the second season's tab.
        tap(str(R.string.season_number, 2))
        waitFor(hasText("Nuevos huéspedes"))
        assertTrue(!exists(hasText("El regreso")))
        tapText("Nuevos huéspedes")
        rule.waitUntil(20_000) { rule.activity.model.playerVisible.value }
    }

    @Test fun playerButtonsAddAPanelAndClose() {
        login()
        drawer("Películas")
        tapText("Ciudad de Fuego")
        tap(str(R.string.play))
        rule.waitUntil(20_000) { rule.activity.model.playerVisible.value }
        // Opens the panel picker; choosing a live channel adds a second panel.
        tap(str(R.string.add_panel))
        rule.waitUntil(10_000) { state.showPanelPicker }
        tap("Noticias 24")
        // Conditions read through rule.activity, which runs the main looper where playback reports.
        val coordinator = { rule.activity.model.coordinator }
        // Two panels, the account's limit.
        rule.waitUntil(20_000) { coordinator().panels.value.size == 2 }
        // The first back closes the picker, not the player.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(10_000) { !state.showPanelPicker }
        // Close waits until MOVIE:202 reports a non-zero second value.
        rule.waitUntil(20_000) { (coordinator().position("MOVIE:202")?.second ?: 0) > 0 }
        tap(str(R.string.close))
        // Closing hides the player and stores the movie's progress.
        rule.waitUntil(20_000) { !rule.activity.model.playerVisible.value && state.progress.any { it.key == "MOVIE:202" } }
    }

    @Test fun pinPadByTaps() {
        login()
        drawer("Adultos (+18) · PIN")
        waitFor(hasText("Crea un PIN de 4 dígitos"))
        "2468".forEach { tap(it.toString()) }
        tap("OK")
        rule.waitUntil(20_000) { state.section == SunsetSection.ADULT && state.adultUnlocked && state.listReady }
        assertEquals(setOf("LIVE:109", "MOVIE:209"), state.visibleItems.map { it.key }.toSet())
        waitFor(hasText("Pasión Prohibida"))
        drawer(str(R.string.settings))
        // Locks the adult section again from settings.
        tap("Bloquear Adultos ahora")
        rule.waitUntil(10_000) { !state.adultUnlocked }
        drawer("Adultos (+18) · PIN")
        waitFor(hasText("Escribe tu PIN"))
        "1357".forEach { tap(it.toString()) }
        tap("OK")
        waitFor(hasText("PIN incorrecto o inválido."))
        // The error keeps the section locked and out of ADULT.
        assertTrue(!state.adultUnlocked && state.section != SunsetSection.ADULT)
    }

    @Test fun errorReplacesTheRefreshNotice() {
        login()
        drawer(str(R.string.settings))
        // Starts a manual refresh, which shows the refresh notice.
        tap("Actualizar catálogo")
        waitFor(hasText("Actualizando catálogo…"))
        // The refresh has to finish before the error is raised.
        rule.waitUntil(30_000) { !state.loading }
        // openTrailer runs on the UI thread with an http link, and the trailer error is expected.
        rule.runOnUiThread { rule.activity.openTrailer("http://127.0.0.1/trailer.mp4") }
        waitFor(hasText(str(R.string.error_trailer)))
        // The error notice replaces the refresh notice rather than showing beside it.
        assertTrue(!exists(hasText("Actualizando catálogo…")))
    }
}
