package com.mivizo.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Accent colour marking the panel whose audio is playing.
val SunsetCyan = Color(0xFF00C8D7)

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
                    // Selection, focus handling and the border only apply in multi-panel mode; a
                    // single panel gets no click or key handlers and no visible border.
                    Modifier
                        .clickable { coordinator.onPanelClick(panel) }
                        .onPreviewKeyEvent { event ->
                            if (
                                event.type == KeyEventType.KeyUp &&
                                // D-pad center and Enter
                                event.nativeKeyEvent.keyCode in listOf(23, 66)
                            ) {
                                // Consume the key-up so Enter or D-pad center selects this panel's
                                // audio instead of also reaching the video surface or the default
                                // click handling.
                                coordinator.selectAudio(panel.request.key)
                                true
                            } else {
                                // Other keys and key-down events pass through, leaving focus moves
                                // and the clickable's own handling intact.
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
        // The video area takes all height left in the column; the inner 6dp clip sits inside the
        // 2dp padding so its corners line up with the 8dp border.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // With several panels the player's own controller is hidden, video is never fitted and
            // visibility callbacks are dropped; only a lone panel honours fitVideo and reports
            // controls visibility.
            SunsetVideoSurface(
                panel = panel,
                controllerVisible = !multiple,
                fitVideo = if (multiple) false else fitVideo,
                onControllerVisibilityChanged = if (multiple) null else onControlsVisible,
                compact = multiple,
                modifier = Modifier.fillMaxSize(),
            )
            // Retrying takes precedence over an error code, so the retry message hides any earlier
            // error until the attempt settles.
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
                    // Retry and removal go through the coordinator by request key rather than by
                    // panel, so the action applies to whichever panel currently holds that
                    // request.
                    Button(onClick = { coordinator.retryPlayback(panel.request.key) }) { Text(stringResource(R.string.sunset_player_retry)) }
                }
            }

            // The title strip and close button exist only with several panels; a single panel
            // cannot be removed from here.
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
                            // The speaker mark and cyan colour both follow isAudible, matching the
                            // cyan border, so the audible panel is marked even without colour.
                            if (panel.isAudible) append("🔊 ")
                            append(panel.request.title)
                        },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge,
                        color = if (panel.isAudible) SunsetCyan else Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // onBeforeRemove runs first so the caller can react, for example by moving
                    // focus, while the panel is still present.
                    TextButton(
                        onClick = {
                            onBeforeRemove()
                            coordinator.removePanel(panel.request.key)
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
