/*
 * Plays a bundled intro video full-screen and hands control back through onDone. One ExoPlayer is
 * created per composition, shown through a PlayerView, and released when the composable leaves.
 * onDone is called when playback ends, when the player reports an error, on a tap, from the key
 * handler passed to IntroKeys.handle, or after 20 seconds, whichever comes first.
 */
package com.mivizo.app

import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

@Composable
fun SunsetIntro(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val cfg = LocalConfiguration.current
    // Masking uiMode with UI_MODE_TYPE_MASK isolates the device type, which picks between the TV
    // and touch skip hints.
    val isTv = (cfg.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    // remember keeps one player across recompositions, so the video does not restart; the
    // DisposableEffect below releases it.
    val player = remember {
        ExoPlayer.Builder(ctx).build().apply {
            // The android.resource URI is built from the package name and the raw resource id.
            setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://${ctx.packageName}/${R.raw.sunset_intro}")))
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) onDone() }
                override fun onPlayerError(error: PlaybackException) { onDone() }
            })
            // playWhenReady is set before prepare so playback begins as soon as enough is
            // buffered.
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(Unit) { onDispose { player.release() } }

    // auto-dismiss after 20s no matter what
    LaunchedEffect(Unit) { delay(20_000); onDone() }

    val focus = remember { FocusRequester() }
    // The short delay lets the focusRequester modifier attach first, and runCatching stops a
    // failed focus request from crashing the intro.
    LaunchedEffect(Unit) { delay(120); runCatching { focus.requestFocus() } }

    val resize = AspectRatioFrameLayout.RESIZE_MODE_FIT

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { IntroKeys.handle(it.key, it.type, onDone) }
            .focusRequester(focus)
            .clickable { onDone() }
    ) {
        // The factory runs once to build the PlayerView, while update reapplies resizeMode on each
        // recomposition.
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    this.player = player
                    useController = false
                    resizeMode = resize
                    // A black shutter matches the Box background until the first frame is drawn.
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.resizeMode = resize }
        )
        Text(
            text = stringResource(if (isTv) R.string.intro_skip_tv else R.string.intro_skip_touch),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 14.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp)
        )
    }
}
