/*
 * Draws the touch login as one scrolling column: a brand image, four text fields, a progress line
 * while connecting, the error, the login button, the saved accounts and demo access. Field values
 * live only in this screen until login is pressed, at which point all four go to actions.onLogin
 * with a blank server turned into null. Unlike the TV login, each saved account here also has a
 * button that removes it.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivizo.app.Background
import com.mivizo.app.Cyan
import com.mivizo.app.Magenta
import com.mivizo.catalog.R

// Touch login: account name (optional), user, password and server (blank = preset), the saved
// accounts to switch to or remove, and the demo.
@Composable
fun PhoneLoginScreen(state: SunsetUiState, actions: SunsetActions) {
    // rememberSaveable keeps the typed values through configuration changes such as rotation.
    var name by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var server by rememberSaveable { mutableStateOf("") }
    Surface(Modifier.fillMaxSize(), color = Background, contentColor = Color.White) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painterResource(R.drawable.sunset_brand), stringResource(R.string.brand_logo),
                Modifier.width(140.dp).height(100.dp), contentScale = ContentScale.Fit,
            )
            Text(stringResource(R.string.login_subtitle), fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(stringResource(R.string.login_instructions), color = Muted, fontSize = 14.sp)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.account_name_optional)) })
            OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.username)) })
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.password)) }, visualTransformation = PasswordVisualTransformation())
            // An empty server field shows the preset URL as a placeholder; the hint explains what
            // the field is for.
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.login_server_title)) },
                placeholder = { Text(state.presetServerUrl) },
                supportingText = { Text(stringResource(R.string.login_server_hint)) })
            // The progress line also shows while a stored login is being restored.
            if (state.loading || state.storedLogin) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = Cyan, trackColor = Outline)
                Text(stringResource(R.string.connecting), color = Muted, fontSize = 13.sp)
            }
            state.error?.let { Text(it, color = Magenta, fontSize = 14.sp) }
            // The values are read when the button is pressed, so the latest text is always sent.
            BrandButton(stringResource(R.string.login), { actions.onLogin(name, user, password, server.ifBlank { null }) }, Modifier.fillMaxWidth())
            if (state.savedAccounts.isNotEmpty()) {
                Text(stringResource(R.string.saved_accounts), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                state.savedAccounts.forEach { account ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // An account with a blank label is shown by its username.
                        BrandButton(account.label.ifBlank { account.credentials.username }, { actions.onSwitchAccount(account) },
                            Modifier.weight(1f), secondary = true)
                        // Removing an account is available only on this screen.
                        BrandButton(stringResource(R.string.remove), { actions.onRemoveAccount(account) }, secondary = true, compact = true)
                    }
                }
            }
            BrandButton(stringResource(R.string.demo_access), actions.onDemo, Modifier.fillMaxWidth(), secondary = true)
            Text(stringResource(R.string.demo_login_note), color = Muted, fontSize = 13.sp)
        }
    }
}
