package com.mivizo.app

import android.os.SystemClock
import com.mivizo.core.Account
import com.mivizo.core.CatalogRefresh
import com.mivizo.core.CatalogSnapshot
import com.mivizo.core.ProviderFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Show the stored account's cached catalog, log in, then download the
 * catalogs that have gone stale. When something fails, keep a visible
 * catalog; clear the account entirely only when its credentials or server
 * are rejected.
 */
internal suspend fun MainViewModel.startLoginFlow(
    stored: Account?,
    requestGeneration: Int,
    label: String,
    username: String,
    password: String,
    serverUrl: String
) {
    try {
        var hasCache = false
        if (stored != null) {
            // Apply the stored account's limits before its cached session is used.
            coordinator.setLimits(accountLimit(stored), deviceLimit)
            val cached: CatalogSnapshot? = repository.cachedCatalog(stored)
            // Every state write checks requestGeneration against generation, so a newer login that
            // started meanwhile is never overwritten by this stale one.
            if (cached != null && requestGeneration == generation) {
                publishCatalog(stored, cached, loading = true, fromCache = true) { requestGeneration == generation }
                hasCache = true
            }
        }
        // A blank label is replaced with "Sunset".
        val account = repository.login(label.ifBlank { "Sunset" }, username, password, serverUrl)
        val secureServer = account.credentials.serverUrl.startsWith("https://", ignoreCase = true)
        if (requestGeneration == generation) {
            coordinator.setLimits(accountLimit(account), deviceLimit)
        }
        settings.setLastAccountId(account.id)
        // A cached catalog is already shown; only attach the logged-in account.
        if (hasCache) {
            if (requestGeneration == generation) {
                mutableState.update { it.copy(account = account, providerUsesHttps = secureServer) }
            }
        } else {
            // With no stored account, or none cached for it, the logged-in account's own cache is
            // tried before falling back to an empty catalog.
            val cached: CatalogSnapshot? = repository.cachedCatalog(account)
            if (cached != null && requestGeneration == generation) {
                publishCatalog(account, cached, loading = true, fromCache = true) { requestGeneration == generation }
                hasCache = true
            } else if (requestGeneration == generation) {
                mutableState.update { it.copy(account = account, providerUsesHttps = secureServer) }
            }
        }
        // Refresh the catalog kinds whose last download is too old; a missing
        // refresh record counts as nothing downloaded yet.
        lastValidatedMs = SystemClock.elapsedRealtime()
        val lastRefresh = try {
            settings.catalogRefreshed(account.id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            emptyMap()
        }
        val stale = CatalogRefresh.staleKinds(
            lastRefresh,
            System.currentTimeMillis(),
            hasCache = hasCache,
        )
        if (stale.isEmpty()) {
            if (requestGeneration == generation) {
                mutableState.update { it.copy(loading = false) }
            }
        } else {
            val fresh = downloadCatalog(account, stale) { requestGeneration == generation }
            if (requestGeneration == generation) finishCatalog(account, fresh)
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown before the general handler so a cancelled request never resets
        // state, clears the account or reports an error.
        throw cancelled
    } catch (error: Exception) {
        if (requestGeneration == generation) {
            // Only these three failures clear the account; network and other errors keep it so the
            // next start can retry with the stored login.
            val credentialsRejected = error is ProviderFailure.Unauthorized ||
                error is ProviderFailure.Expired ||
                error is ProviderFailure.InvalidServer
            if (credentialsRejected) {
                // Stop everything tied to the rejected session.
                stopPlayback()
                detailsJob?.cancel()
                searchJob?.cancel()
                clearEpgRequests()
                episodeQueue = emptyList()
            }
            mutableState.update { current ->
                if (!credentialsRejected && current.items.isNotEmpty()) {
                    current.copy(loading = false)
                } else {
                    reset(current)
                }
            }
            fail(error)
            if (credentialsRejected) {
                settings.setLastAccountId(null)
            }
        }
    }
}
