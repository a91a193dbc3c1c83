/*
 * Renders a scrollable list of track choices and applies the picked track to the panel's player.
 * Each button builds new trackSelectionParameters from the player's current ones, so unrelated
 * settings survive. It then clears showTracks. An Off button comes first when any text track
 * exists, and it disables subtitles entirely. Every choice button re-enables its track type and
 * pins one track of its group with an override. The click handlers read panel.player when clicked,
 * not when composed.
 */
package com.mivizo.player

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride

internal class TrackSelectionContent(
    private val choices: List<TrackChoice>,
    private val panel: PlaybackPanel,
    private val showTracks: MutableState<Boolean>,
    private val dialogContext: Context,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only offered when at least one text track is available.
            if (choices.any { it.type == C.TRACK_TYPE_TEXT }) {
                // Text overrides are cleared before the type is disabled, so a later re-enable
                // starts with no leftover pinned subtitle track.
                TextButton(
                    onClick = {
                        panel.player.trackSelectionParameters =
                            panel.player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .build()
                        showTracks.value = false
                    },
                    content = { Text("Off") },
                )
            }
            // Overrides for this type are cleared first so only the new track stays pinned. For
            // example, picking index 2 of a text group replaces any earlier text override and also
            // undoes a previous Off.
            choices.forEach { choice ->
                TextButton(
                    onClick = {
                        panel.player.trackSelectionParameters =
                            panel.player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(choice.type)
                                .setTrackTypeDisabled(choice.type, false)
                                .addOverride(
                                    TrackSelectionOverride(
                                        choice.group.mediaTrackGroup,
                                        choice.index,
                                    ),
                                )
                                .build()
                        showTracks.value = false
                    },
                    content = choiceLabel(dialogContext, choice),
                )
            }
        }
    }
}
