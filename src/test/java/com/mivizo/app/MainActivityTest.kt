/*
 * Drives MainActivity under Robolectric in two ways. One test goes from the intro to the login
 * screen with no account. The other takes openTrailer through its three outcomes: a YouTube link
 * opens the in-app dialog, another https link starts an outside view intent, and any other scheme
 * sets the model's error.
 */
package com.mivizo.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsWithTheIntroAndReachesLogin() {
        rule.skipIntro()
        // waitUntil needs a boolean, so the login text is fetched as a node list until at least
        // one node exists.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(rule.text(R.string.login)).fetchSemanticsNodes().isNotEmpty() }
        assertNull(rule.activity.model.state.value.account)
    }

    @Test fun youtubeTrailerOpensItsDialog() {
        rule.skipIntro()
        rule.runOnUiThread { rule.activity.openTrailer("https://www.youtube.com/watch?v=dQw4w9WgXcQ") }
        rule.onNodeWithContentDescription(rule.text(R.string.trailer)).assertExists()
        // trailerId holds the value of the link's v parameter.
        assertEquals("dQw4w9WgXcQ", rule.activity.trailerId)
        // Otro https se abre fuera; cualquier otra cosa falla.
        rule.runOnUiThread { rule.activity.trailerId = null; rule.activity.openTrailer("https://vimeo.com/1") }
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        rule.runOnUiThread { rule.activity.openTrailer("ftp://trailers.example/1.mp4") }
        rule.waitForIdle()
        assertEquals(rule.text(R.string.error_trailer), rule.activity.model.state.value.error)
    }
}
