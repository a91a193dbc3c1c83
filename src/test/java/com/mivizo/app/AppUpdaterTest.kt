/*
 * Runs the update flow against the update_server script, which the class starts once and whose
 * manifest the mivizo.update setting points to. After the intro, the activity's updater offers an
 * optional update. Pressing the update button downloads the package and starts the installer. Two
 * fault variants of the manifest URL then show that a bad signature is never offered and a wrong
 * hash ends in Failed.
 */
package com.mivizo.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivizo.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    companion object {
        private lateinit var stub: StubServer
        private val manifest get() = stub.url + "/api/manifest"

        @BeforeClass @JvmStatic fun start() {
            // No setting is passed here, so the property is set by hand below and cleared again in
            // stop.
            stub = StubServer("update_server")
            System.setProperty("mivizo.update", manifest)
        }

        @AfterClass @JvmStatic fun stop() {
            System.clearProperty("mivizo.update")
            stub.close()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun optionalUpdateIsOfferedDownloadedAndHandedToTheInstaller() {
        val activity = rule.activity
        // Grants the install-packages permission before the flow starts.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        rule.skipIntro()
        rule.waitUntil(10_000) { activity.updater.state.value is UpdateState.Available }
        assertFalse(activity.updater.state.value.mandatory)
        rule.onNodeWithText(rule.text(R.string.update_later)).assertExists()
        rule.onNodeWithText(rule.text(R.string.update_now)).performClick()
        // The installer starts some time after the click, so the test waits for a queued intent.
        rule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is handed over through a content URI, not a file path.
        assertEquals("content", install.data?.scheme)

        // Una firma que no es de la clave de la app no se ofrece; un sha256 distinto no queda listo.
        runBlocking {
            // The fault query parameter selects what the update_server script serves wrong. With
            // the signature fault, check leaves the state Idle.
            System.setProperty("mivizo.update", "$manifest?fault=signature")
            AppUpdater(activity).apply { check(); assertEquals(UpdateState.Idle, state.value) }
            System.setProperty("mivizo.update", "$manifest?fault=sha256")
            // With the sha256 fault the offer is made, but the downloaded bytes do not match, so
            // download ends in Failed.
            AppUpdater(activity).apply {
                check()
                download()
                assertTrue(state.value is UpdateState.Failed)
            }
            // Restores the plain manifest. stop clears the property in any case.
            System.setProperty("mivizo.update", manifest)
        }
    }
}
