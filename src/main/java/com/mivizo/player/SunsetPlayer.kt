/*
 * Builds a multi-panel media3 playback screen in Compose. SunsetPlayer collects the coordinator's
 * panel list and metrics, arranges the panels in a grid, and wraps each one in Panel, which hosts
 * a PlayerView through SunsetVideoSurface. The selected panel is the first audible panel, or else
 * the first panel, and its player's tracks feed the audio and subtitle dialog. Positions are
 * reported through savePositions every five seconds, before a panel is removed, when Close is
 * pressed and when the screen leaves composition. The private helpers below read or write the same
 * state holders the screen uses, or forward single coordinator calls.
 */
package com.mivizo.player

import android.content.Context
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.ErrorMessageProvider
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.mivizo.core.ContentKind
import com.mivizo.core.WatchProgress
import kotlinx.coroutines.delay

// Accent colour marking the panel whose audio is playing.
val SunsetCyan = Color(0xFF00C8D7)
val SunsetMagenta = Color(0xFFFF2DE2)

/**
 * Wraps a PlayerView in an AndroidView. The factory runs once for each value of texture and sets
 * the values that are never refreshed later: the controller flags, the rewind and fast-forward
 * buttons, the error provider and the visibility listener. The update block runs on every
 * recomposition and reapplies the player, controller use, focusability, description and resize
 * mode. A later change to onControlsVisible or to the panel's kind therefore only takes effect
 * once the view is created again.
 */
@Composable
fun SunsetVideoSurface(
    panel: PlaybackPanel,
    modifier: Modifier = Modifier,
    showControls: Boolean = false,
    fitVideo: Boolean = true,
    onControlsVisible: ((Int) -> Unit)? = null,
    texture: Boolean = false,
    cropToFill: Boolean = false
) {
    // Resolved here in composition, because the factory and update lambdas are not composable and
    // cannot call stringResource.
    val accessibleTitle = stringResource(R.string.sunset_player_video, panel.request.title)
    // The surface type can't change on an existing view, so a new one is created when it flips.
    key(texture) {
        AndroidView(
            factory = { context: Context ->
                (if (texture) LayoutInflater.from(context).inflate(R.layout.sunset_texture_player, null) as PlayerView else PlayerView(context)).apply {
                    // MATCH_PARENT makes the view fill whatever bounds the modifier gives the
                    // AndroidView.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // This is only the initial value; update overwrites it on each recomposition.
                    useController = showControls
                    controllerAutoShow = true
                    controllerHideOnTouch = true
                    // Next and previous are hidden for every panel; only seeking within the
                    // current item is offered.
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                    // Live content gets no rewind or fast-forward buttons. Because this runs only
                    // in the factory, the kind seen at creation decides it for the life of the
                    // view.
                    setShowRewindButton(panel.request.kind != ContentKind.LIVE)
                    setShowFastForwardButton(panel.request.kind != ContentKind.LIVE)
                    setShowSubtitleButton(true)
                    // The spinner appears only while the player is buffering with playWhenReady
                    // set, not while it is paused.
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    // Every PlaybackException maps to its own error code paired with the same
                    // localized generic message; PlayerView expects android.util.Pair, which is
                    // why that Pair is imported.
                    setErrorMessageProvider(object : ErrorMessageProvider<PlaybackException> {
                        override fun getErrorMessage(throwable: PlaybackException): Pair<Int, String> =
                            Pair.create(throwable.errorCode, context.getString(R.string.sunset_player_error))
                    })
                    // Holds the screen on for as long as the view exists; onRelease clears it
                    // again.
                    keepScreenOn = true
                    // Without controls the view is not a focus stop, which leaves D-pad focus and
                    // key handling to the Compose wrapper in Panel.
                    isFocusable = showControls
                    contentDescription = accessibleTitle
                    // The listener is only attached when a callback exists and receives View
                    // visibility ints such as View.VISIBLE.
                    if (onControlsVisible != null) {
                        setControllerVisibilityListener(
                            PlayerView.ControllerVisibilityListener { visibility ->
                                onControlsVisible(visibility)
                            }
                        )
                    }
                    // The player is attached last, after the view is fully configured.
                    player = panel.player
                }
            },
            modifier = modifier,
            update = { view ->
                view.player = panel.player
                view.useController = showControls
                view.isFocusable = showControls
                view.contentDescription = accessibleTitle
                view.resizeMode = when {
                    // Order sets precedence. Panel passes texture = multiple, so in a grid the
                    // result is FIT. A lone panel gets FIT or FILL from the fitVideo toggle.
                    // cropToFill overrides both with ZOOM.
                    cropToFill -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    texture || fitVideo -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                }
            },
            onRelease = { view ->
                view.player = null
                view.keepScreenOn = false
                view.setControllerVisibilityListener(null as PlayerView.ControllerVisibilityListener?)
                view.setErrorMessageProvider(null)
            }
        )
    }
}

/**
 * Returns a dispose handler that sets the coordinator's progress callback to null when the
 * enclosing DisposableEffect leaves or restarts; it registers nothing when it starts.
 */
internal fun DisposableEffectScope.playbackProgressEffect(
    coordinator: PlaybackCoordinator,
    currentProgressCallback: State<(Long, Long, Boolean) -> Unit>
): DisposableEffectResult {
    return onDispose {
        coordinator.setProgressCallback(null)
    }
}

/**
 * Keeps a counter in step with the selected player's track changes, for use inside a
 * DisposableEffect keyed on the selection.
 */
internal fun DisposableEffectScope.trackListenerEffect(
    selected: PlaybackPanel?,
    trackVersion: MutableIntState
): DisposableEffectResult {
    // Captured once, so the dispose handler removes the listener from the same player it was added
    // to, even if the selection has moved on by then.
    val player = selected?.player
    // Bumps the version so track-dependent UI recomposes.
    val listener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            // The value itself carries no meaning; only the change matters, so that readers keyed
            // on it recompute.
            trackVersion.intValue += 1
        }
    }
    // With no selected panel nothing is registered, and the dispose handler does nothing.
    player?.addListener(listener)
    return onDispose {
        player?.removeListener(listener)
    }
}

/**
 * Draws one tile. In grid mode (multiple) it is clickable and key-selectable, has a border that
 * turns cyan when its audio is playing, shows the video on a texture surface without controls, and
 * overlays a title bar with a remove button. As a single panel it has no border width, shows the
 * player controls, and reports controller visibility upward as a Boolean.
 */
@Composable
fun Panel(
    coordinator: PlaybackCoordinator,
    panel: PlaybackPanel,
    modifier: Modifier,
    multiple: Boolean,
    fitVideo: Boolean,
    onBeforeRemove: () -> Unit,
    onControlsVisible: (Boolean) -> Unit = {},
) {
    Column(
        modifier = modifier
            .then(
                if (multiple) {
                    // Touch goes to onPanelClick. A key-up of Enter or D-pad centre is consumed in
                    // the preview pass and selects this panel's audio instead. Key-down events are
                    // returned unconsumed.
                    Modifier
                        .clickable { coordinator.onPanelClick(panel) }
                        .onPreviewKeyEvent { event ->
                            if (
                                event.type == KeyEventType.KeyUp &&
                                event.nativeKeyEvent.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)
                            ) {
                                coordinator.selectAudio(panel.request.key)
                                true
                            } else {
                                false
                            }
                        }
                } else {
                    Modifier
                },
            )
            .clip(RoundedCornerShape(8.dp))
            .border(
                width = if (multiple) 2.dp else 0.dp,
                color = if (panel.isAudible) SunsetCyan else Color(0xFF30303D),
                shape = RoundedCornerShape(8.dp),
            )
            .padding(if (multiple) 2.dp else 0.dp),
    ) {
        // weight(1f) gives the video box all of the Column's height.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Switching between single and grid flips texture, which recreates the PlayerView
            // because of key(texture). In grid mode fitVideo is forced to false, but texture =
            // true still yields FIT.
            SunsetVideoSurface(
                panel = panel,
                showControls = !multiple,
                fitVideo = if (multiple) false else fitVideo,
                onControlsVisible = if (multiple) null else { visibility -> onControlsVisible(visibility == View.VISIBLE) },
                texture = multiple,
                modifier = Modifier.fillMaxSize(),
            )
            // The retrying notice takes precedence; the error block only shows when the panel is
            // not retrying and has an error code.
            if (panel.retrying) {
                Text(
                    text = stringResource(R.string.sunset_player_retrying),
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                )
            } else if (panel.errorCode != null) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.9f))
                        .padding(12.dp),
                ) {
                    Text(stringResource(R.string.sunset_player_error), color = Color.White)
                    Text(stringResource(R.string.sunset_player_error_code, panel.errorCode), color = Color.White)
                    // The retry is addressed by the request key, so it reaches the coordinator's
                    // current entry for this panel.
                    Button(onClick = { coordinator.retry(panel.request.key) }) { Text(stringResource(R.string.sunset_player_retry)) }
                }
            }

            // The title and remove bar only exists in grid mode; a single panel relies on the
            // player's own controls.
            if (multiple) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)),
                            ),
                        )
                        .padding(start = 8.dp, top = 14.dp, end = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = buildString {
                            // The speaker prefix, together with the cyan text, marks the panel
                            // whose audio is heard.
                            if (panel.isAudible) append("🔊 ")
                            append(panel.request.title)
                        },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge,
                        color = if (panel.isAudible) SunsetCyan else Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // onBeforeRemove runs first so the caller can save positions while this panel
                    // is still in coordinator.panels, which savePositions reads.
                    TextButton(
                        onClick = {
                            onBeforeRemove()
                            coordinator.remove(panel.request.key)
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.sunset_player_hide))
                    }
                }
            }
        }
    }
}

/**
 * Hosts the whole screen: a title row, an optional capacity banner, the panel grid, a bottom
 * button row, and the diagnostics and track dialogs. It owns the local UI flags, while panels,
 * metrics, notices and player actions come from the coordinator. The title row and the button row
 * share the chrome flag, which hides them after four seconds when only one panel is shown.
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
    // Both flows are collected as state, so each new panel list or metrics value recomposes the
    // screen.
    val panels by coordinator.panels.collectAsState()
    val metrics by coordinator.metrics.collectAsState()
    // The effects and dispose handlers below read this holder, so they call the latest onProgress
    // without being restarted when the caller passes a new lambda.
    val progressCallback = rememberUpdatedState(onProgress)
    var diagnosticsVisible by remember { mutableStateOf(false) }
    var tracksVisible by remember { mutableStateOf(false) }
    var fitVideo by remember { mutableStateOf(true) }
    // Kept as the holder object because CapacityWarningCollector needs the MutableState itself;
    // the delegate on the next line reads and writes the same state.
    val capacityWarning = remember { mutableStateOf(false) }
    var capacityWarningVisible by capacityWarning
    var chromeVisible by remember { mutableStateOf(true) }
    // An audible panel wins. With none audible the first panel is used, and an empty list gives
    // null, which hides the track dialog.
    val selectedPanel = panels.firstOrNull(PlaybackPanel::isAudible) ?: panels.firstOrNull()
    val selectedKey = selectedPanel?.request?.key
    // Keyed on the selected key, so selecting another panel starts the counter again at zero.
    var tracksVersion by remember(selectedKey) { mutableIntStateOf(0) }
    // Keyed on the list of request keys: adding or removing a panel cancels the loop and starts it
    // again, so the next periodic save comes a full 5 s after that change.
    LaunchedEffect(coordinator, panels.map { it.request.key }) {
        while (true) {
            delay(5_000)
            savePositions(coordinator, progressCallback)
        }
    }
    LaunchedEffect(coordinator) {
        // Sticky: only DEVICE_CAPACITY_REDUCED sets the notice, only the dismiss button clears it.
        coordinator.notices.collect(CapacityWarningCollector(capacityWarning))
    }
    // Runs when the screen leaves composition or the coordinator changes. Positions are saved
    // before pauseStoppedPanels, so the reports carry the positions from before the pause.
    DisposableEffect(coordinator) {
        onDispose {
            savePositions(coordinator, progressCallback)
            coordinator.pauseStoppedPanels()
        }
    }
    val player = selectedPanel?.player
    // Keyed on the player instance, so the listener moves along when the selected panel's player
    // changes.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                tracksVersion += 1
            }
        }
        selectedPanel?.player?.addListener(listener)
        onDispose { selectedPanel?.player?.removeListener(listener) }
    }
    // Recomputed when the player or tracksVersion changes. Only supported audio and text tracks
    // become TrackChoice entries; for example, an audio group of three tracks whose track 1 is
    // unsupported yields choices for indexes 0 and 2.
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
    LaunchedEffect(panels.size == 1, selectedPanel?.request?.key) {
        // Restarted whenever the single-panel condition or the selected key changes. With one
        // panel the chrome hides after 4 s and only comes back through the controller-visibility
        // callback passed to Panel. Going from one panel to two sets it back to visible at once.
        if (panels.size == 1) {
            delay(4_000)
            chromeVisible = false
        } else {
            chromeVisible = true
        }
    }
    // With any count other than one, chrome shows even while chromeVisible is false.
    val showChrome = chromeVisible || panels.size != 1
    // Padding and spacing drop to zero when the chrome is hidden, so a lone video can reach the
    // screen edges.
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
                // Positions are reported before onClose, while the coordinator still holds the
                // panels.
                TextButton(onClick = {
                    savePositions(coordinator, progressCallback)
                    onClose()
                }) {
                    Text(stringResource(R.string.close))
                }
            }
        }
        // The banner's visibility is driven by the notices collector and by the Hide button below.
        if (capacityWarningVisible) {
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
                // Only this button clears the flag.
                TextButton(onClick = { capacityWarningVisible = false }) {
                    Text(stringResource(R.string.hide))
                }
            }
        }
        // An empty list still gets the weighted box, so the bottom row keeps its place at the foot
        // of the screen.
        if (panels.isEmpty()) {
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(stringResource(R.string.sunset_player_empty), color = Color.White)
            }
        } else {
            // Portrait means the screen is taller than it is wide in dp. Example: three panels in
            // landscape give rowSize 2, so the rows are [a, b] and [c]; two panels in portrait
            // give one per row, stacked.
            val isPortrait = LocalConfiguration.current.let { it.screenHeightDp > it.screenWidthDp }
            // One panel per row for a single panel or a portrait pair, two otherwise.
            val rowSize = if (panels.size == 1 || isPortrait && panels.size == 2) {
                1
            } else {
                2
            }
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // chunked keeps panel order, and only the last row can be short.
                panels.chunked(rowSize).forEach { rowPanels ->
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // key(panel.request.key) ties each panel's composition, and with it its
                        // AndroidView, to the request key, so removing or reordering panels does
                        // not hand a player to another panel's view.
                        rowPanels.forEach { panel ->
                            key(panel.request.key) {
                                // The arguments are passed by position: a grid whenever there is
                                // more than one panel, the removal hook saves positions, and
                                // controller visibility drives chromeVisible.
                                Panel(
                                    coordinator,
                                    panel,
                                    Modifier.weight(1f).fillMaxHeight(),
                                    panels.size > 1,
                                    fitVideo,
                                    { savePositions(coordinator, progressCallback) },
                                    { chromeVisible = it },
                                )
                            }
                        }
                        // A lone panel in the last row of a grid of three or more takes half the
                        // width rather than the full row. Two panels in portrait each fill their
                        // own row, because panels.size > 2 is false.
                        if (rowPanels.size == 1 && panels.size > 2) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        // The buttons scroll sideways, so they are not squeezed on narrow screens.
        if (showChrome) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Adding is offered only when the coordinator allows it and at least one panel exists.
            if (coordinator.canAddPanel && panels.isNotEmpty()) {
                OutlinedButton(onClick = onAddPanel) {
                    Text(stringResource(R.string.add_panel))
                }
            }
            // A Tracks button appears when there are two or more audio choices or any subtitle
            // choice; a single audio track alone does not justify the dialog.
            if (tracks.count { it.type == C.TRACK_TYPE_AUDIO } > 1 ||
                tracks.any { it.type == C.TRACK_TYPE_TEXT }) {
                OutlinedButton(onClick = { tracksVisible = true }) {
                    Text(stringResource(R.string.sunset_player_tracks))
                }
            }
            // Fit/fill and picture-in-picture only apply to a lone panel. The label names the mode
            // the button switches to: Fill while fitVideo is true.
            if (panels.size == 1) {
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
                        Text(stringResource(R.string.sunset_player_pip))
                    }
                }
            }
            // Diagnostics need at least one panel to report on.
            if (panels.isNotEmpty()) {
                OutlinedButton(onClick = { diagnosticsVisible = true }) {
                    Text(stringResource(R.string.sunset_player_diagnostics))
                }
            }
        }
    }
    // Dialogs compose in their own window, so they get the player's context and configuration.
    val dialogContext = LocalContext.current
    // Captured in the screen's composition, so the CompositionLocalProviders below can hand it to
    // the dialog's slots.
    val dialogConfiguration = LocalConfiguration.current
    // Each slot re-provides the captured context and configuration before resolving strings.
    if (diagnosticsVisible) AlertDialog(
        onDismissRequest = { diagnosticsVisible = false },
        confirmButton = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                TextButton(onClick = { diagnosticsVisible = false }) {
                    Text(stringResource(R.string.close))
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
                // Built from the current metrics on every composition of the dialog, so the
                // readings refresh as metrics change while it is open.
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
    // Track changes are applied to the selected panel's player only; the dialog is not shown when
    // there is no panel.
    if (tracksVisible && selectedPanel != null) AlertDialog(
        onDismissRequest = { tracksVisible = false },
        confirmButton = {
            CompositionLocalProvider(
                LocalContext provides dialogContext,
                LocalConfiguration provides dialogConfiguration,
            ) {
                TextButton(onClick = { tracksVisible = false }) {
                    Text(stringResource(R.string.close))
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
                    // Sections follow the order in which each type first appears in tracks, and a
                    // type with no supported choices gets no section.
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
                        // The first button in each section resets that type. For subtitles it
                        // disables the whole text type. For audio it clears overrides and
                        // re-enables the type, leaving the choice to the player's default
                        // selection.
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
                                    // The check mark goes on the reset button when no choice of
                                    // this type is selected, which matches the off or default
                                    // state.
                                    if (tracks.none { it.type == entry.key && it.selected }) append(" · ✓")
                                },
                            )
                        }
                        // Choosing a track clears existing overrides of its type, re-enables the
                        // type in case subtitles were off, and pins this one track index within
                        // its group.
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
                                // The format is read from the group again here to show size and
                                // bitrate next to the stored label.
                                val format = choice.group.getTrackFormat(choice.index)
                                // A null or blank language falls back to the default label.
                                val language =
                                    choice.label.orEmpty().ifBlank { stringResource(R.string.sunset_player_default) }
                                // Each part appears only when known. For example, 1920×1080 at
                                // 5_000_000 bps gives " · 1920×1080 · 5000 kbps", and the bitrate
                                // is truncated by integer division.
                                val quality = buildString {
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

/**
 * These read and write helpers are thin accessors over the state holders; each write recomposes
 * whatever reads that state.
 */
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

/**
 * Applies the view settings from the current arguments and changes the player only where a value
 * differs. The resize mode here is FILL for cropToFill on a surface view, FIT when fitVideo is
 * set, and ZOOM otherwise. For example, cropToFill with texture = true and fitVideo = false gives
 * ZOOM, with plain fit scaling.
 */
internal fun configurePlayerView(
    panel: PlaybackPanel,
    showControls: Boolean,
    accessibleTitle: String,
    cropToFill: Boolean,
    texture: Boolean,
    fitVideo: Boolean,
    view: PlayerView,
) {
    // Compared by identity, so the player is only assigned when it is a different instance.
    if (view.player !== panel.player) view.player = panel.player
    view.useController = showControls
    view.isFocusable = showControls
    view.contentDescription = accessibleTitle
    // Cropping is only applied on surface views; texture views fall back to fit or zoom.
    view.resizeMode = when {
        cropToFill && !texture -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        fitVideo -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
    // Cropping scaling is requested from the player only when a non-texture view is cropping;
    // every other case asks for plain fit.
    val scaling = if (cropToFill && !texture) {
        C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    } else {
        C.VIDEO_SCALING_MODE_SCALE_TO_FIT
    }
    // Written only when it differs from the player's current value.
    if (panel.player.videoScalingMode != scaling) panel.player.videoScalingMode = scaling
    // Buffering is switched off for cropped views, and this function never turns it back on, so a
    // view stays at SHOW_BUFFERING_NEVER once cropToFill has been true.
    if (cropToFill) view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
    // Unlike the factory, this is applied on every call, so a change of kind is reflected here.
    view.setShowRewindButton(panel.request.kind != ContentKind.LIVE)
    view.setShowFastForwardButton(panel.request.kind != ContentKind.LIVE)
}

/**
 * Detaches the player and stops holding the screen on; listeners and the error provider are left
 * as they are.
 */
private fun releasePlayerView(view: PlayerView) {
    view.player = null
    view.keepScreenOn = false
}

private fun doNothing() = Unit

/**
 * A progress sink that discards every report.
 */
private fun ignoreProgress(
    progress: WatchProgress,
) = Unit

/**
 * Saves positions with the same rules as savePositions.
 */
@OptIn(UnstableApi::class)
private fun onSavePositions(
    coordinator: PlaybackCoordinator,
    currentProgressCallback: State<(WatchProgress) -> Unit>,
) {
    savePositions(coordinator, currentProgressCallback)
}

/**
 * Reads coordinator.panels.value at call time rather than a composed snapshot, so it covers the
 * panels present at that moment. Live panels are skipped, and so are panels whose position is
 * null. A report is only sent when the duration is positive. For example, the pair (120_000,
 * 3_600_000) becomes positionMs 120000 and durationMs 3600000, stamped with the current wall-clock
 * time.
 */
internal fun savePositions(
    coordinator: PlaybackCoordinator,
    currentProgressCallback: State<(WatchProgress) -> Unit>,
) {
    coordinator.panels.value
        .filter { it.request.kind != ContentKind.LIVE }
        .forEach { panel ->
            val position = coordinator.position(panel.request.key) ?: return@forEach
            // A duration of zero or less is never reported, so no progress is recorded before a
            // duration is known.
            if (position.second > 0) {
                currentProgressCallback.value(
                    WatchProgress(
                        key = panel.request.key,
                        positionMs = position.first,
                        durationMs = position.second,
                        updatedAtMs = System.currentTimeMillis(),
                    ),
                )
            }
        }
}

/**
 * The order matters: positions are saved before stopAll, so they are read while the players still
 * hold them, and only then does onClose run.
 */
@OptIn(UnstableApi::class)
private fun closePlayer(
    coordinator: PlaybackCoordinator,
    onClose: () -> Unit,
    currentProgressCallback: State<(WatchProgress) -> Unit>,
) {
    savePositions(coordinator, currentProgressCallback)
    coordinator.stopAll()
    onClose()
}

/**
 * These wrappers each set one UI flag through the write helpers above; toggleFitVideo reads the
 * current value first and writes its negation.
 */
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

/**
 * Addresses the panel by request key, as the inline Panel handlers do.
 */
private fun selectPanelAudio(coordinator: PlaybackCoordinator, panel: PlaybackPanel) {
    coordinator.selectAudio(panel.request.key)
}

private fun retryPanel(coordinator: PlaybackCoordinator, panel: PlaybackPanel) {
    coordinator.retry(panel.request.key)
}

/**
 * Runs the hook before removal, in the same order Panel uses, so positions can be saved while the
 * panel still exists.
 */
private fun removePanel(
    onBeforeRemove: () -> Unit,
    coordinator: PlaybackCoordinator,
    panel: PlaybackPanel,
) {
    onBeforeRemove()
    coordinator.remove(panel.request.key)
}

/**
 * Builds an accessible label from the localized kind, a filtered language tag, a one-based
 * position and an optional selected marker. For example, a selected audio choice at index 0 with
 * language "en" passes the audio string, "en", 1 and the selected string into the format.
 */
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
    // An unselected choice passes an empty string, so the format's last argument adds nothing.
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

/** Button content for one choice of TrackSelectionContent. */
internal fun choiceLabel(context: Context, choice: TrackChoice): @Composable RowScope.() -> Unit =
    { Text(trackLabel(context, choice)) }
