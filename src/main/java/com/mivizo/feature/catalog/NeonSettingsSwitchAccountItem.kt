/*
 * Settings row offering a switch to one given account, labelled with its username and valued with
 * the result of hostOf on its server URL.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivizo.core.Account

/** Ajuste "Cambiar a X": cambia a la cuenta indicada. */
class NeonSettingsSwitchAccountItem(
    private val account: Account,
    private val actions: SunsetActions,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
override fun invoke(scope: LazyItemScope) {
        val label = "Cambiar a ${account.credentials.username}"
        val value = hostOf(account.credentials.serverUrl)
        // Keyed on actions and account, so a row given another account switches to that one, not
        // the one it first showed.
        val action = remember(actions, account) { { actions.onSwitchAccount(account) } }
        NSettingRow(label, value, onAction = action)
    }
}
