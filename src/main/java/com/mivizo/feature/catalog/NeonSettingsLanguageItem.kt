/*
 * Settings row that shows the current language and toggles it between "en" and "es" on each tap.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Ajuste "Idioma": alterna español/inglés. */
class NeonSettingsLanguageItem(
    private val state: SunsetUiState,
    private val actions: SunsetActions,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
override fun invoke(scope: LazyItemScope) {
        // Any value other than "en" is shown as Español and toggles to "en".
        val language = if (state.language == "en") "English" else "Español"
        // Rebuilt when state changes, so the toggle always targets the language currently shown.
        val action = remember(actions, state) {
            { actions.onLanguage(if (state.language == "en") "es" else "en") }
        }
        NSettingRow("Idioma", language, onAction = action)
    }
}
