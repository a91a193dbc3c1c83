/*
 * Finishes a play request once its playback data has loaded. It builds the demo or account request
 * and discards it if the account, demo mode, play epoch or player visibility has moved on.
 * Otherwise it hands the request to the coordinator as a new, added or already open panel, then
 * updates the preview, next-episode and player state.
 */
package com.mivizo.app

import com.mivizo.core.CatalogItem
import com.mivizo.feature.catalog.SunsetUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.playLoaded(
    snapshot: SunsetUiState,
    item: CatalogItem,
    startPositionMs: Long,
    epoch: Int,
    wasVisible: Boolean,
    add: Boolean,
    preview: Boolean
) {
    try {
        val request = if (snapshot.isDemo) {
            repository.demoPlayback(item, startPositionMs)
        } else {
            // In a non-demo snapshot without an account, the function returns with no error.
            repository.playback(snapshot.account ?: return, item, startPositionMs)
        }
        // Drop the result if the account, mode or play request changed while loading
        if (snapshot.account?.id != mutableState.value.account?.id || snapshot.isDemo != mutableState.value.isDemo) return
        if (epoch != playEpoch) return
        if (wasVisible && !mutablePlayer.value) return
        val alreadyLoadedPanel = coordinator.panels.value.firstOrNull { it.request.key == request.key }
        val commandAccepted = when {
            // When not adding, a panel that already holds this request key counts as accepted and
            // is not played again.
            alreadyLoadedPanel != null && !add -> true
            add -> coordinator.add(request)
            else -> {
                // Progress of the current playback is saved before play replaces it.
                saveCurrentProgress()
                coordinator.play(request, false)
            }
        }
        if (!commandAccepted) {
            fail(R.string.error_limit)
            return
        }
        if (!add) coordinator.setPreviewMode(false)
        mutableState.update {
            it.copy(
                previewItem = if (preview) item else null,
                nextEpisode = if (preview || add) it.nextEpisode else episodeQueue.firstOrNull(),
                error = null,
                selectedDetails = null
            )
        }
        if (!preview) mutablePlayer.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Errors from a superseded play request are dropped without being reported.
        if (epoch == playEpoch) fail(e)
    }
}
