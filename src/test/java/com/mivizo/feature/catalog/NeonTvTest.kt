/*
 * Drives MainActivity in television mode under Robolectric against a StubServer serving the demo
 * catalog, using on-screen keys, the side rail and D-pad key events. One rule switches the UI mode
 * to television before the compose rule launches the activity. Each test then logs in and checks
 * both screen nodes and the model state read through rule.activity. Helpers wait up to 20 seconds
 * for nodes, tap the last clickable match and resolve strings in the app's current language.
 */
package com.mivizo.feature.catalog

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.mivizo.StubServer
import com.mivizo.app.MainActivity
import com.mivizo.catalog.R
import java.util.Locale
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Neon TV shell driven through MainActivity in TV mode against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class NeonTvTest {
    companion object {
        private lateinit var provider: StubServer

        @JvmStatic @BeforeClass fun startProvider() {
            provider = StubServer("xtream_provider", setting = "provider")
        }

        @JvmStatic @AfterClass fun stopProvider() = provider.close()
    }

    /**
     * order = 0 runs before the compose rule, so the activity sees the television mode type when
     * it starts.
     */
    @get:Rule(order = 0) val tvMode = object : ExternalResource() {
        override fun before() {
            val ui = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(UiModeManager::class.java)
            shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read sees the model's latest state.
     */
    private val state get() = rule.activity.model.state.value
    /**
     * Strings resolve in the language held in state, not the host locale, so lookups follow the
     * language test's switch.
     */
    private fun str(id: Int) = rule.activity
        .createConfigurationContext(Configuration(rule.activity.resources.configuration).apply { setLocale(Locale(state.language)) }).getString(id)
    /**
     * Counting fetched nodes checks presence without an assertion failing when none match.
     */
    private fun exists(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(20_000) { exists(m) }
    /**
     * Waits for a clickable match, then clicks the last one when several share the text.
     */
    private fun tap(m: SemanticsMatcher) {
        waitFor(m and hasClickAction())
        rule.onAllNodes(m and hasClickAction()).onLast().performClick()
    }
    private fun tap(text: String) = tap(hasText(text))
    /**
     * Types by tapping each character's key on the on-screen keyboard.
     */
    private fun keys(text: String) = text.forEach { tap(it.toString()) }
    private fun rail(label: String) { tap(hasContentDescription(label)); rule.waitForIdle() }

    /** Logs in as demo with the on-screen keyboard, the server left blank (= preset, the stand-in). */
    private fun login() {
        waitFor(hasText(str(R.string.username)))
        // The intro may still be showing; skip it only if its button exists.
        if (exists(hasText(str(R.string.intro_skip_tv)))) tap(str(R.string.intro_skip_tv))
        keys("demo")
        // Tapping the password label moves typing to that field.
        tap(str(R.string.password))
        keys("demo123")
        tap("✓")
        // Up to 30 s for the account, the first catalog items and the end of the intro.
        rule.waitUntil(30_000) { state.account != null && state.items.isNotEmpty() && !rule.activity.showIntro }
    }

    /**
     * Sends a full press, down then up, on the UI thread.
     */
    private fun press(code: Int) = rule.runOnUiThread {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test fun keyboardLoginReachesHome() {
        login()
        assertEquals(SunsetSection.HOME, state.section)
        // Both names come from the catalog, so home shows loaded content.
        waitFor(hasText("Eventos Deportivos"))
        waitFor(hasText("Deportes Uno HD"))
    }

    @Test fun sectionAndCategory() {
        login()
        rail(str(R.string.movies))
        assertEquals(SunsetSection.MOVIES, state.section)
        waitFor(hasText("El Último Viaje"))
        tap("Acción")
        // Acción is category 11; once listReady marks the filtered list as built, the unrelated
        // movie has to disappear.
        rule.waitUntil(20_000) { state.categoryId == "11" && state.listReady }
        waitFor(hasText("Ciudad de Fuego"))
        rule.waitUntil(5_000) { !exists(hasText("El Último Viaje")) }
    }

    @Test fun searchWithKindToggle() {
        login()
        rail(str(R.string.rail_search))
        // SER turns the series kind on before typing. Later, SER off and MOV on leave only movies,
        // where casa has no match.
        tap("SER")
        keys("casa")
        waitFor(hasText("La Casa del Sol"))
        tap("SER")
        tap("MOV")
        rule.waitUntil(5_000) { !exists(hasText("La Casa del Sol")) }
        waitFor(hasText(str(R.string.tv_search_no_results)))
    }

    @Test fun detailAndPlay() {
        login()
        rail(str(R.string.movies))
        tap("Ciudad de Fuego")
        // MOVIE:202 is the key of Ciudad de Fuego.
        rule.waitUntil(20_000) { state.selectedDetails?.item?.key == "MOVIE:202" }
        tap(str(R.string.action_play))
        rule.waitUntil(20_000) { rule.activity.model.playerVisible.value }
        // Back after playback has a position saves it, and the shell settles: Ajustes still opens.
        rule.waitUntil(20_000) { (rule.activity.model.coordinator.position("MOVIE:202")?.first ?: 0) > 0 }
        press(KeyEvent.KEYCODE_BACK)
        rule.waitUntil(20_000) { !rule.activity.model.playerVisible.value && state.progress.any { it.key == "MOVIE:202" } }
        rail(str(R.string.settings))
        // performScrollToNode fails when no scrollable list holds the clear-history entry, so
        // reaching it proves Settings opened.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(str(R.string.clear_history)))
    }

    @Test fun pinUnlocksAdults() {
        login()
        rail(str(R.string.rail_adult_pin))
        // With no PIN stored yet, the screen opens in create mode.
        rule.waitUntil(10_000) { state.pinMode == "create" }
        waitFor(hasText("Crea un PIN de 4 dígitos"))
        rule.mainClock.advanceTimeBy(200)
        // Digits arrive as hardware key codes, entering 1234.
        listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4).forEach(::press)
        // Focus moves three rows down and two columns right; the expected unlock shows that the
        // center press there submits the PIN.
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        repeat(2) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(20_000) { state.section == SunsetSection.ADULT && state.adultUnlocked && state.listReady }
        // Only the two adult items, one live and one movie, are visible.
        assertEquals(setOf("LIVE:109", "MOVIE:209"), state.visibleItems.map { it.key }.toSet())
    }

    @Test fun languageInSettings() {
        login()
        rail(str(R.string.settings))
        // The Idioma entry keeps its label in both languages, so the same tap switches to English
        // and back.
        tap("Idioma")
        rule.waitUntil(20_000) { state.language == "en" }
        waitFor(hasText("English"))
        tap("Idioma")
        rule.waitUntil(20_000) { state.language == "es" }
    }

    @Test fun episodeFromDetailThenBackTwice() {
        login()
        rail(str(R.string.series))
        tap("La Casa del Sol")
        // The episode label joins season, number and title.
        tap("S1 E1 · El regreso")
        rule.waitUntil(20_000) { rule.activity.model.playerVisible.value }
        rule.waitForIdle()
        press(KeyEvent.KEYCODE_BACK)
        rule.waitUntil(10_000) { !rule.activity.model.playerVisible.value }
        rule.waitForIdle()
        // After the first back the detail still lists episodes, not the empty notice.
        assertFalse(exists(hasText(str(R.string.tv_no_episodes))))
        waitFor(hasText("La Casa del Sol"))
        press(KeyEvent.KEYCODE_BACK)
        rule.waitForIdle()
        // The second back leaves the detail but must not close the activity.
        assertFalse(rule.activity.isFinishing)
    }
}
