package com.mivizo.data.provider

import com.mivizo.core.Account
import com.mivizo.core.ProviderCredentials
import com.mivizo.core.ProviderFailure
import com.mivizo.core.ServerUrlInput
import java.security.MessageDigest
import kotlinx.coroutines.sync.withLock

/** Authenticates, then persists the resulting account. */
suspend fun SunsetRepository.authenticate(username: String, password: String, serverUrl: String?, label: String): Account {
    // Blank usernames and empty passwords are refused before any network call, but a
    // whitespace-only password is still sent.
    if (username.isBlank() || password.isEmpty()) throw ProviderFailure.Unauthorized()
    val typed = serverUrl?.trim().orEmpty()
    // An empty or whitespace-only server URL falls back to the preset server.
    val base = if (typed.isEmpty()) {
        XtreamUrls.base(presetServerUrl)
    } else {
        try {
            // Input that normalization cannot handle is tried as typed, and a bad URL surfaces as
            // InvalidServer rather than InvalidResponse.
            XtreamUrls.base(ServerUrlInput.normalize(typed) ?: typed)
        } catch (_: ProviderFailure.InvalidResponse) {
            throw ProviderFailure.InvalidServer()
        }
    }
    val creds = ProviderCredentials(base.toString(), username, password)
    val info = api.login(creds)

    // Deterministic id keyed on server URL and user: logging in again to the same account replaces
    // its stored entry, without touching other accounts.
    val id = MessageDigest.getInstance("SHA-256")
        .digest("${creds.serverUrl}\u0000${creds.username}".toByteArray())
        .joinToString("") { "%02x".format(it) }
    // A blank label becomes "SUNSET".
    val safeLabel = label.trim().ifBlank { "SUNSET" }
    val account = Account(id = id, label = safeLabel, credentials = creds, info = info)

    // The read-filter-write happens under the lock so concurrent logins cannot drop each other's
    // accounts.
    accountsLock.withLock {
        credentials.write(credentials.read().filterNot { it.id == id } + account)
    }
    return account
}
