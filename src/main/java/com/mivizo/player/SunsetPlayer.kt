package com.mivizo.player

import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.ErrorMessageProvider
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.mivizo.core.ContentKind

val SunsetCyan = Color(0xFF00C8D7)
val SunsetMagenta = Color(0xFFFF2DE2)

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
    // Read during composition so the description follows title changes via update.
    val accessibleTitle = stringResource(R.string.sunset_player_video, panel.request.title)
    // The surface type can't change on an existing view, so a new one is created when it flips.
    key(texture) {
        AndroidView(
            factory = { context: Context ->
                (if (texture) LayoutInflater.from(context).inflate(R.layout.sunset_texture_player, null) as PlayerView else PlayerView(context)).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Controller visibility and focus are also set again in update, so toggling
                    // showControls takes effect without recreating the view.
                    useController = showControls
                    controllerAutoShow = true
                    controllerHideOnTouch = true
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                    // Live content hides seek buttons, since it has no fixed range to jump within.
                    setShowRewindButton(panel.request.kind != ContentKind.LIVE)
                    setShowFastForwardButton(panel.request.kind != ContentKind.LIVE)
                    setShowSubtitleButton(true)
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    setErrorMessageProvider(object : ErrorMessageProvider<PlaybackException> {
                        // Every playback error shows the same localized text; only the error code
                        // varies.
                        override fun getErrorMessage(throwable: PlaybackException): Pair<Int, String> =
                            Pair.create(throwable.errorCode, context.getString(R.string.sunset_player_error))
                    })
                    // The screen stays awake while the view is attached, until onRelease clears
                    // it.
                    keepScreenOn = true
                    isFocusable = showControls
                    contentDescription = accessibleTitle
                    if (onControlsVisible != null) {
                        setControllerVisibilityListener(
                            PlayerView.ControllerVisibilityListener { visibility ->
                                onControlsVisible(visibility)
                            }
                        )
                    }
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
                    // Zoom crops to fill the bounds and wins over every other flag; fit applies
                    // whenever the texture surface is in use, even if fitVideo is false.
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

internal fun DisposableEffectScope.playbackProgressEffect(
    coordinator: PlaybackCoordinator,
    currentProgressCallback: State<(Long, Long, Boolean) -> Unit>
): DisposableEffectResult {
    return onDispose {
        // The effect installs nothing and only clears the coordinator's callback on dispose;
        // currentProgressCallback is not read here.
        coordinator.setProgressCallback(null)
    }
}

internal fun DisposableEffectScope.trackListenerEffect(
    selected: PlaybackPanel?,
    trackVersion: MutableIntState
): DisposableEffectResult {
    val player = selected?.player
    // Bumps the version so track-dependent UI recomposes.
    val listener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            trackVersion.intValue += 1
        }
    }
    // A null selection adds no listener, and disposal then has nothing to remove.
    player?.addListener(listener)
    return onDispose {
        // The same captured player is used for removal, so a panel switch detaches from the old
        // player before the new effect attaches.
        player?.removeListener(listener)
    }
}
