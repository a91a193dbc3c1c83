package com.mivizo.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.mivizo.core.ContentKind
import com.mivizo.core.WatchProgress

private fun readTrackVersion(trackVersion: MutableIntState): Int = trackVersion.intValue

private fun writeTrackVersion(trackVersion: MutableIntState, value: Int) {
    trackVersion.intValue = value
}

private fun readPanels(panels: State<List<PlaybackPanel>>): List<PlaybackPanel> = panels.value

private fun readMetrics(metrics: State<PlaybackMetrics>): PlaybackMetrics = metrics.value

private fun readProgressCallback(
    currentProgressCallback: State<(WatchProgress) -> Unit>,
): (WatchProgress) -> Unit = currentProgressCallback.value

private fun readShowDiagnostics(showDiagnostics: MutableState<Boolean>): Boolean = showDiagnostics.value

private fun writeShowDiagnostics(showDiagnostics: MutableState<Boolean>, value: Boolean) {
    showDiagnostics.value = value
}

private fun readShowTracks(showTracks: MutableState<Boolean>): Boolean = showTracks.value

private fun writeShowTracks(showTracks: MutableState<Boolean>, value: Boolean) {
    showTracks.value = value
}

private fun readFitVideo(fitVideo: MutableState<Boolean>): Boolean = fitVideo.value

private fun writeFitVideo(fitVideo: MutableState<Boolean>, value: Boolean) {
    fitVideo.value = value
}

private fun readCapacityWarning(capacityWarning: MutableState<Boolean>): Boolean = capacityWarning.value

private fun writeCapacityWarning(capacityWarning: MutableState<Boolean>, value: Boolean) {
    capacityWarning.value = value
}

private fun readChrome(chrome: MutableState<Boolean>): Boolean = chrome.value

private fun writeChrome(chrome: MutableState<Boolean>, value: Boolean) {
    chrome.value = value
}

internal fun configurePlayerView(
    panel: PlaybackPanel,
    showControls: Boolean,
    accessibleTitle: String,
    cropToFill: Boolean,
    texture: Boolean,
    fitVideo: Boolean,
    view: PlayerView,
) {
    // The player is reassigned only when it differs, because setting the same player again would
    // rebind the view and its surface on every configuration pass.
    if (view.player !== panel.player) view.player = panel.player
    view.useController = showControls
    // Focus follows the controls so a view without a controller takes no key focus.
    view.isFocusable = showControls
    view.contentDescription = accessibleTitle
    // Cropping is only applied on surface views; texture views fall back to fit or zoom.
    view.resizeMode = when {
        cropToFill && !texture -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        fitVideo -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
    val scaling = if (cropToFill && !texture) {
        C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    } else {
        C.VIDEO_SCALING_MODE_SCALE_TO_FIT
    }
    // The scaling mode is written only on change, so repeated configuration does not push the same
    // value to the player each time.
    if (panel.player.videoScalingMode != scaling) panel.player.videoScalingMode = scaling
    // In crop-to-fill mode the buffering spinner is hidden; it stays as set before when the flag
    // is off.
    if (cropToFill) view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
    // Live content has no fixed timeline to seek in, so rewind and fast-forward are hidden for it.
    view.setShowRewindButton(panel.request.kind != ContentKind.LIVE)
    view.setShowFastForwardButton(panel.request.kind != ContentKind.LIVE)
}

private fun releasePlayerView(view: PlayerView) {
    // Detaching the player stops the view from holding the surface after release, and keepScreenOn
    // is cleared so the screen may sleep.
    view.player = null
    view.keepScreenOn = false
}

private fun doNothing() = Unit

private fun ignoreProgress(
    progress: WatchProgress,
) = Unit

@OptIn(UnstableApi::class)
private fun onSavePositions(
    coordinator: PlaybackCoordinator,
    currentProgressCallback: State<(WatchProgress) -> Unit>,
) {
    savePositions(coordinator, currentProgressCallback)
}

private fun savePositions(
    coordinator: PlaybackCoordinator,
    currentProgressCallback: State<(WatchProgress) -> Unit>,
) {
    // Live panels are skipped because a live stream has no resumable position; a panel with no
    // position for its key is skipped too.
    coordinator.panels.value
        .filter { it.request.kind != ContentKind.LIVE }
        .forEach { panel ->
            val position = coordinator.position(panel.request.key) ?: return@forEach
            // Only entries with a known positive duration are reported; a zero duration means the
            // length is not known yet, so no progress is saved and no division by zero can follow.
            if (position.second > 0) {
                currentProgressCallback.value(
                    WatchProgress(
                        mediaKey = panel.request.key,
                        positionMs = position.first,
                        durationMs = position.second,
                        updatedAtEpochMs = System.currentTimeMillis(),
                    ),
                )
            }
        }
}

@OptIn(UnstableApi::class)
private fun closePlayer(
    coordinator: PlaybackCoordinator,
    onClose: () -> Unit,
    currentProgressCallback: State<(WatchProgress) -> Unit>,
) {
    // Positions must be read before stopAll, since stopping the players can reset what
    // coordinator.position reports for each key.
    savePositions(coordinator, currentProgressCallback)
    coordinator.stopAll()
    // onClose runs last so the caller sees progress already saved and playback already stopped.
    onClose()
}

private fun dismissCapacityWarning(capacityWarning: MutableState<Boolean>) {
    writeCapacityWarning(capacityWarning, false)
}

private fun updateChrome(chrome: MutableState<Boolean>, value: Boolean) {
    writeChrome(chrome, value)
}

private fun showTracksPanel(showTracks: MutableState<Boolean>) {
    writeShowTracks(showTracks, true)
}

private fun toggleFitVideo(fitVideo: MutableState<Boolean>) {
    writeFitVideo(fitVideo, !readFitVideo(fitVideo))
}

private fun showDiagnosticsPanel(showDiagnostics: MutableState<Boolean>) {
    writeShowDiagnostics(showDiagnostics, true)
}

private fun hideDiagnostics(showDiagnostics: MutableState<Boolean>) {
    writeShowDiagnostics(showDiagnostics, false)
}

private fun hideTracks(showTracks: MutableState<Boolean>) {
    writeShowTracks(showTracks, false)
}

private fun ignorePanelFlag(
    value: Boolean,
) = Unit

private fun selectPanelAudio(coordinator: PlaybackCoordinator, panel: PlaybackPanel) {
    coordinator.selectAudio(panel.request.key)
}

private fun retryPanel(coordinator: PlaybackCoordinator, panel: PlaybackPanel) {
    coordinator.retry(panel.request.key)
}

private fun removePanel(
    onBeforeRemove: () -> Unit,
    coordinator: PlaybackCoordinator,
    panel: PlaybackPanel,
) {
    // The callback runs before removal so it can still act on the panel while the coordinator has
    // it.
    onBeforeRemove()
    coordinator.remove(panel.request.key)
}

@OptIn(UnstableApi::class)
internal fun trackLabel(context: Context, choice: TrackChoice): String {
    val kind = context.getString(
        if (choice.type == C.TRACK_TYPE_AUDIO) {
            R.string.sunset_player_audio
        } else {
            R.string.sunset_player_subtitles
        },
    )
    // Only short, plain language tags are shown; anything else is reported as unknown.
    val language = choice.language
        ?.takeIf { it.length <= 20 && Regex("[A-Za-z0-9_-]+").matches(it) }
        ?: context.getString(R.string.sunset_player_unknown)
    // An empty string keeps the label format fixed for tracks that are not selected.
    val selectedLabel = if (choice.selected) {
        context.getString(R.string.sunset_player_selected)
    } else {
        ""
    }
    return context.getString(
        R.string.sunset_player_track_label,
        kind,
        language,
        choice.index + 1,
        selectedLabel,
    )
}
