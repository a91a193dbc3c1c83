package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.core.Episode

/** Action row of the detail screen: primary play action, restart, trailer,
 *  My List (+ → ✓ when saved) and back. */
internal class NeonDetailItem(
    private val resume: ResumeInfo?,
    private val item: CatalogItem,
    private val episodes: List<Episode>,
    private val actions: SunsetActions,
    private val state: SunsetUiState,
    private val base: CatalogItem,
    private val first: FocusRequester,
    private val favorite: Boolean,
    private val onClose: () -> Unit,
    private val season: MutableIntState,
) {
    /**
     * The row is built on each recomposition from constructor values, and `season` is read here,
     * so a change to the selected season can change the primary episode.
     */
    @Composable

    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {

                    // Only series without resume data need an episode. It is the first episode of
                    // the selected season, falling back to the first episode overall when that
                    // season has none, so a season value with no matching episodes still yields a
                    // playable episode.
                    val ep = if (resume == null && item.kind == ContentKind.SERIES)
                        (episodes.firstOrNull { it.season == season.intValue } ?: episodes.firstOrNull()) else null
                    // Resume wins over everything: Continue plays the resume target from its saved
                    // position. Otherwise a non-series plays from 0, and a series plays the chosen
                    // episode. The result is null only for a series with no episode whose details
                    // are not loading.
                    val primary =
                        resume?.let { r -> stringResource(R.string.action_continue) to { actions.onPlay(r.target, r.progress.positionMs) } }
                            ?: if (item.kind != ContentKind.SERIES) stringResource(R.string.action_play) to { actions.onPlay(item, 0L) }
                            else ep?.let { e -> stringResource(R.string.tv_play_episode, e.season, e.number) to { actions.onPlay(e.item, 0L) } }
                            // Series still loading its episodes: a loading label with a
                            // no-op click.
                            ?: if (state.detailsLoading) stringResource(R.string.tv_loading_episodes) to {}
                            else null
                    // Tracks whether the primary button was the last one to gain focus;
                    // reset whenever the base item changes.
                    val primaryHadFocus = remember(base.key) { booleanArrayOf(false) }
                    if (primary != null) {
                        // Focusing the primary sets the flag. Every other button clears it, so the
                        // flag always reflects the most recently focused button in this row.
                        NButton(primary.first, primary.second, icon = Icons.Filled.PlayArrow, primary = true, onFocus = { primaryHadFocus[0] = true }, requester = first)
                    } else {
                        // Series with no episodes: show a label instead of a button,
                        // in the button's slot.
                        Text(
                            stringResource(R.string.tv_no_episodes),
                            style = NType.label.copy(color = NMuted),
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .wrapContentHeight()
                                .padding(end = 4.dp),
                        )
                    }
                    // Restart only when there is progress to discard.
                    if (resume != null) {
                        // Restart plays the same resume target as Continue, but from position 0.
                        NButton(stringResource(R.string.action_from_start), { actions.onPlay(resume.target, 0L) }, icon = Icons.Filled.Replay, onFocus = { primaryHadFocus[0] = false })
                    }
                    // Without a primary button, `first` is attached to the My List button
                    // instead; the effect handles focus for that case.
                    val noPrimary = primary == null
                    // The effect is keyed on noPrimary alone, so it restarts only when the primary
                    // button appears or disappears, not on every recomposition.
                    LaunchedEffect(noPrimary) {
                        neonDetailFocusEffect(noPrimary, primaryHadFocus, first)
                    }
                    // Trailer button only when the item has a non-blank trailer URL.
                    item.trailerUrl?.takeIf { it.isNotBlank() }?.let { trailer ->
                        NButton(stringResource(R.string.action_trailer), { actions.onTrailer(trailer) }, icon = Icons.Filled.PlayCircleOutline, onFocus = { primaryHadFocus[0] = false })
                    }
                    // The requester moves here only when there is no primary button, so `first` is
                    // never attached to two buttons at once.
                    NButton(if (favorite) "En Mi Lista" else stringResource(R.string.action_my_list), { actions.onFavorite(item) }, icon = if (favorite) Icons.Filled.Check else Icons.Filled.Add, requester = if (primary == null) first else null, onFocus = { primaryHadFocus[0] = false })
                    // Back button, closes the detail screen.
                    NButton("Volver", onClose, icon = Icons.AutoMirrored.Filled.ArrowBack, onFocus = { primaryHadFocus[0] = false })
                }
    }
}
