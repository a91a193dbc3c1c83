/*
 * Renders the account section of the settings list: a header and then a rounded panel of
 * label/value rows, built from the UI state, the optional account and the optional account info.
 * The user row is always shown. The expiry, connection and server rows appear only when the values
 * they read are non-null.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivizo.catalog.R
import com.mivizo.core.Account
import com.mivizo.core.AccountInfo
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class NeonSettingsAccountItem(private val state: SunsetUiState, private val account: Account?, private val info: AccountInfo?) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        NSettingsHeader(stringResource(R.string.your_account))
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(NPanel).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Demo mode wins over any account. A missing account, missing credentials or
                    // missing username all fall back to the dash.
                    val who = when {
                        state.isDemo -> "Demostración"
                        account != null -> account.credentials?.username ?: "—"
                        else -> "—"
                    }
                    NInfo("Usuario", who)
                    info?.expiresAtSeconds?.let {
                        // The country comes from the language: "es" pairs with MX and any other
                        // language pairs with US, so "fr" becomes fr_US.
                        val loc = Locale(state.language, if (state.language == "es") "MX" else "US")
                        val df = DateFormat.getDateInstance(DateFormat.MEDIUM, loc)
                        // The expiry is stored in seconds, but Date takes milliseconds, so it is
                        // multiplied by 1000L in Long arithmetic.
                        NInfo("La cuenta vence", df.format(Date(it * 1000L)))
                    }
                    // The row needs maxConnections, while a null active count shows as 0; for
                    // example, max 3 with no active count gives "0 de 3 en uso".
                    info?.let { ai -> ai.maxConnections?.let { max -> NInfo("Conexiones", "${ai.activeConnections ?: 0} de $max en uso") } }
                    // This row needs the account, its credentials and serverUrl to all be present.
                    account?.credentials?.serverUrl?.let { NInfo(stringResource(R.string.login_server_label), it) }
                } 
    }
}
