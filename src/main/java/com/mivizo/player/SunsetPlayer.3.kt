package com.mivizo.player

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.mivizo.core.ContentKind
import com.mivizo.core.WatchProgress
import kotlinx.coroutines.delay

/**
 * Hosts every active panel of the coordinator in a grid with shared chrome, a capacity notice and
 * track and diagnostics dialogs. Positions are reported through onProgress every five seconds, on
 * close and when this composable leaves composition.
 */
@Composable
public fun SunsetPlayer(
    coordinator: PlaybackCoordinator,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onAddPanel: () -> Unit = {},
    onProgress: (WatchProgress) -> Unit = {},
    onPictureInPicture: (() -> Unit)? = null,
) {
    val panels by coordinator.panels.collectAsState()
    val metrics by coordinator.metrics.collectAsState()
    // Kept as updated state so the long-running save loop and the dispose handler always call the
    // latest callback without restarting.
    val progressCallback by rememberUpdatedState(onProgress)
    var diagnosticsVisible by remember { mutableStateOf(false) }
    var tracksVisible by remember { mutableStateOf(false) }
    var fitVideo by remember { mutableStateOf(true) }
    var guardrailNotice by remember { mutableStateOf(false) }
    var chromeVisible by remember { mutableStateOf(true) }
    val activePanels = panels
    // The audible panel drives the title, tracks and dialogs; with no audible panel the first one
    // is used, and with no panels everything is null.
    val selectedPanel = activePanels.firstOrNull(PlaybackPanel::isAudible) ?: activePanels.firstOrNull()
    val selectedKey = selectedPanel?.request?.key
    // Keyed on the selected panel so the counter restarts when selection moves to another panel.
    var tracksVersion by remember(selectedKey) { mutableIntStateOf(0) }
    // Restarts whenever the set of panel keys changes, so the five-second timer begins again after
    // a panel is added or removed.
    LaunchedEffect(coordinator, activePanels.map { it.request.key }) {
        while (true) {
            delay(5_000)
            savePositions(coordinator, progressCallback)
        }
    }
    LaunchedEffect(coordinator) {
        // Sticky: a false emission never clears the notice, only the dismiss button does.
        coordinator.notices.collect { limited ->
            guardrailNotice = guardrailNotice || limited
        }
    }
    // Saves before pausing, so the stored position is the one at the moment of leaving.
    DisposableEffect(coordinator) {
        onDispose {
            savePositions(coordinator, progressCallback)
            coordinator.pauseStoppedPanels()
        }
    }
    val player = selectedPanel?.player
    // Re-registers when the selected player changes; the listener only bumps tracksVersion so the
    // track list below is rebuilt.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                tracksVersion += 1
            }
        }
        selectedPanel?.player?.addListener(listener)
        onDispose { selectedPanel?.player?.removeListener(listener) }
    }
    // Only audio and text tracks the player reports as supported are offered; video tracks never
    // appear here.
    val tracks = remember(selectedPanel?.player, tracksVersion) {
        selectedPanel?.player?.currentTracks?.groups.orEmpty().flatMap { group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) return@flatMap emptyList()
            (0 until group.length).filter(group::isTrackSupported).map { index ->
                TrackChoice(
                    group = group,
                    index = index,
                    type = group.type,
                    label = group.getTrackFormat(index).language,
                    selected = group.isTrackSelected(index),
                )
            }
        }
    }
    // A lone panel hides its chrome after a short delay; several panels keep it shown.
    LaunchedEffect(activePanels.size == 1, selectedPanel?.request?.key) {
        // Reads panels.size rather than the key, but both come from the same state in this
        // composition.
        if (panels.size == 1) {
            delay(4_000)
            // Hidden chrome is restored only by a panel through its visibility callback, or by a
            // change in panel count or selected key.
            chromeVisible = false
        } else {
            chromeVisible = true
        }
    }
    // With several panels the chrome stays visible even if chromeVisible is false.
    val showChrome = chromeVisible || activePanels.size != 1
    Column(
        modifier = modifier
            .background(Color.Black)
            .padding(if (showChrome) 8.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(if (showChrome) 8.dp else 0.dp),
    ) {
        if (showChrome) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        selectedPanel?.request?.title ?: stringResource(R.string.sunset_player_title),
                        style = MaterialTheme.typography.titleLarge,
                        color = Color.White,
                        maxLines = 1,
                    )
                    if (selectedPanel?.request?.kind == ContentKind.LIVE) {
                        Text(
                            stringResource(R.string.sunset_player_live),
                            color = SunsetCyan,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // Saves first so the last position is reported before the host tears the player
                // down.
                TextButton(onClick = {
                    savePositions(coordinator, progressCallback)
                    onClose()
                }) {
                    Text("")
                }
            }
        }
        if (guardrailNotice) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF14141E))
                    .padding(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.sunset_player_capacity_reduced),
                    Modifier.weight(1f),
                    color = Color.White,
                )
                TextButton(onClick = { guardrailNotice = false }) {
                    Text("")
                }
            }
        }
        if (activePanels.isEmpty()) {
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(stringResource(R.string.sunset_player_empty), color = Color.White)
            }
        } else {
            val isPortrait = LocalConfiguration.current.let { it.screenHeightDp > it.screenWidthDp }
            // One panel per row for a single panel or a portrait pair, two otherwise.
            val rowSize = if (activePanels.size == 1 || isPortrait && activePanels.size == 2) {
                1
            } else {
                2
            }
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // key() keeps each panel's composition tied to its request, so reordering does not
                // move player state between panels.
                activePanels.chunked(rowSize).forEach { rowPanels ->
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowPanels.forEach { panel ->
                            key(panel.request.key) {
                                Panel(
                                    coordinator,
                                    panel,
                                    Modifier.weight(1f).fillMaxHeight(),
                                    activePanels.size > 1,
                                    fitVideo,
                                    { savePositions(coordinator, progressCallback) },
                                    { chromeVisible = it },
                                )
                            }
                        }
                        // Pads a lone last row in a grid of three or more so its panel keeps half
                        // width like the others.
                        if (rowPanels.size == 1 && activePanels.size > 2) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        if (showChrome) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Hidden with no panels even when the coordinator has capacity.
            if (coordinator.canAddPanel && activePanels.isNotEmpty()) {
                OutlinedButton(onClick = onAddPanel) {
                    Text("")
                }
            }
            // Shown for a choice of audio languages, or for any subtitle track, since subtitles
            // can at least be turned off.
            if (tracks.count { it.type == C.TRACK_TYPE_AUDIO } > 1 ||
                tracks.any { it.type == C.TRACK_TYPE_TEXT }) {
                OutlinedButton(onClick = { tracksVisible = true }) {
                    Text("")
                }
            }
            // Fit and fill and picture-in-picture apply only to a single panel.
            if (activePanels.size == 1) {
                OutlinedButton(onClick = { fitVideo = !fitVideo }) {
                    Text(
                        stringResource(
                            if (fitVideo) R.string.sunset_player_fill
                            else R.string.sunset_player_fit,
                        ),
                    )
                }
                if (onPictureInPicture != null) {
                    OutlinedButton(onClick = onPictureInPicture) {
                        Text("")
                    }
                }
            }
            if (activePanels.isNotEmpty()) {
                OutlinedButton(onClick = { diagnosticsVisible = true }) {
                    Text("")
                }
            }
        }
    }
    // Dialogs compose in their own window, so they get the player's context and configuration.
    val dialogContext = LocalContext.current
    val dialogConfiguration = LocalConfiguration.current
    if (diagnosticsVisible) AlertDialog(
        onDismissRequest = { diagnosticsVisible = false },
        confirmButton = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                TextButton(onClick = { diagnosticsVisible = false }) {
                    Text("")
                }
            }
        },
        title = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                Text(stringResource(R.string.sunset_player_diagnostics))
            }
        },
        text = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                // Lists every panel, not only the selected one, using the latest shared metrics.
                val readings = panels.map { panel -> coordinator.diagnostics(panel, metrics) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    readings.forEach { reading ->
                        Text(
                            reading,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 14.sp,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
    // Changes always target the selected panel's player, even if selection changes while the
    // dialog is open.
    if (tracksVisible && selectedPanel != null) AlertDialog(
        onDismissRequest = { tracksVisible = false },
        confirmButton = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                TextButton(onClick = { tracksVisible = false }) {
                    Text("")
                }
            }
        },
        title = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                Text(stringResource(R.string.sunset_player_tracks))
            }
        },
        text = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Groups by type so audio and subtitle choices appear under their own
                    // headings.
                    tracks.groupBy { it.type }.forEach { entry ->
                        Text(
                            if (entry.key == C.TRACK_TYPE_AUDIO) {
                                stringResource(R.string.sunset_player_audio)
                            } else {
                                stringResource(R.string.sunset_player_subtitles)
                            },
                            style = MaterialTheme.typography.labelLarge,
                            color = SunsetCyan,
                        )
                        OutlinedButton(
                            onClick = {
                                val player = selectedPanel.player
                                if (entry.key == C.TRACK_TYPE_TEXT) {
                                    player.trackSelectionParameters =
                                        player.trackSelectionParameters.buildUpon()
                                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                            .build()
                                } else {
                                    player.trackSelectionParameters =
                                        player.trackSelectionParameters.buildUpon()
                                            .clearOverridesOfType(entry.key)
                                            .setTrackTypeDisabled(entry.key, false)
                                            .build()
                                }
                                tracksVisible = false
                            },
                        ) {
                            Text(
                                buildString {
                                    append(
                                        dialogContext.getString(
                                            if (entry.key == C.TRACK_TYPE_AUDIO) R.string.sunset_player_default
                                            else R.string.sunset_player_off,
                                        ),
                                    )
                                    // The check mark goes on this button when no track of the type
                                    // is currently selected.
                                    if (tracks.none { it.type == entry.key && it.selected }) append(" · ✓")
                                },
                            )
                        }
                        // Each choice clears earlier overrides of its type before adding its own,
                        // so only one override per type remains.
                        entry.value.forEach { choice ->
                            OutlinedButton(
                                onClick = {
                                    val player = selectedPanel.player
                                    player.trackSelectionParameters =
                                        player.trackSelectionParameters.buildUpon()
                                            .clearOverridesOfType(choice.type)
                                            .setTrackTypeDisabled(choice.type, false)
                                            .setOverrideForType(
                                                TrackSelectionOverride(choice.group.mediaTrackGroup, choice.index),
                                            )
                                            .build()
                                    tracksVisible = false
                                },
                            ) {
                                val format = choice.group.getTrackFormat(choice.index)
                                val language =
                                    choice.label.orEmpty().ifBlank { stringResource(R.string.sunset_player_default) }
                                val quality = buildString {
                                    // Zero or negative sizes and bitrates are left out; for
                                    // example 128000 bps shows as " · 128 kbps".
                                    if (format.width > 0 && format.height > 0) {
                                        append(" · ").append(format.width).append("×")
                                            .append(format.height)
                                    }
                                    if (format.bitrate > 0) {
                                        append(" · ").append(format.bitrate / 1_000).append(" kbps")
                                    }
                                }
                                Text(
                                    "$language$quality${if (choice.selected) " · ✓" else ""}",
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

public val SunsetCyan: Color = Color(0xFF00C8D7)
