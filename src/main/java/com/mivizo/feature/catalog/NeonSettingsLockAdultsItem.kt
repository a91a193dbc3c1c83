/*
 * Renders a chevron row that locks adult content again. Its action asks the given FocusRequester
 * for focus before it calls onLockAgain, so onLockAgain runs whatever happens to that focus
 * request.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

class NeonSettingsLockAdultsItem(private val first: FocusRequester, private val actions: SunsetActions) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        NSettingRow(
                        "Bloquear Adultos ahora",
                        "Vuelve a pedir el PIN",
                        chevron = true,
                        onAction = {
                            // A failed focus request is ignored
                            runCatching { first.requestFocus() }
                            actions.onLockAgain()
                        },
                    )
    }
}
