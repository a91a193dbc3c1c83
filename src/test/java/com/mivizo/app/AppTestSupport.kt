package com.mivizo.app

import android.content.res.Configuration
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.Locale

/** Texto en español, el idioma con que arranca la app. */
internal fun AndroidComposeTestRule<*, MainActivity>.text(id: Int): String = activity
    .createConfigurationContext(Configuration(activity.resources.configuration).apply { setLocale(Locale("es")) })
    .getString(id)

/** Salta el intro tocándolo, como el usuario. */
internal fun AndroidComposeTestRule<*, MainActivity>.skipIntro() {
    waitForIdle()
    // The intro may already be gone after idling, so the click is conditional. waitUntil fails if
    // it stays past 5 s.
    if (activity.showIntro) onNodeWithText(text(R.string.intro_skip_touch)).performClick()
    waitUntil(5_000) { !activity.showIntro }
}
