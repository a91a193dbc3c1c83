/*
 * Renders the body of a catalog detail screen from a catalog item plus the caller's UI state. The
 * layout runs top to bottom: title, a metadata row, genre, rating badge, loading indicator,
 * collapsible plot, one primary play button chosen by content kind, and a scrolling row of
 * secondary buttons. All user input is forwarded to the passed-in actions. The only state changed
 * here is the caller-owned expanded flag, which the plot toggle flips.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivizo.app.Cyan
import com.mivizo.app.Panel
import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.core.Episode
import com.mivizo.core.WatchProgress
import java.util.Locale

/**
 * The seasons list is used only for its size, so its element type is irrelevant here. Favorite
 * status is passed in as a flag and is not derived from the item.
 */
@Composable
internal fun DetailItemContent(
    item: CatalogItem,
    state: SunsetUiState,
    next: Episode?,
    actions: SunsetActions,
    progress: WatchProgress?,
    seasons: List<*>,
    expanded: MutableState<Boolean>,
    favorite: Boolean,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            CatalogGroups.cleanTitle(item.title),
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 32.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            item.year?.let {
                Text(it, color = Muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // The season count appears only for series with at least one season. Exactly one
            // season uses the singular string, and any other count uses the formatted plural, for
            // example "3".
            if (item.kind == ContentKind.SERIES && seasons.isNotEmpty()) {
                Text(
                    if (seasons.size == 1) stringResource(R.string.one_season)
                    else stringResource(R.string.seasons_count, seasons.size),
                    color = Muted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Nulls, zero and negative durations are skipped. Minutes come from integer division,
            // so 5400 seconds shows 90, and 59 seconds would show 0.
            item.durationSeconds?.takeIf { it > 0L }?.let {
                Text(
                    stringResource(R.string.minutes, it / 60),
                    color = Muted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (item.kind == ContentKind.LIVE) {
                Tag(stringResource(R.string.live), Cyan)
            }
        }
        item.genre?.takeIf { it.isNotBlank() }?.let {
            Text(it, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        item.rating?.let { rating ->
            Row(
                modifier = Modifier
                    .background(Panel, RoundedCornerShape(12.dp))
                    .border(1.dp, Outline, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(18.dp), tint = Gold)
                // Locale.US keeps a dot as the decimal separator whatever the device locale is, so
                // 8.0 renders as "8.0" rather than "8,0".
                Text(String.format(Locale.US, "%.1f", rating), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The loading bar and label sit above the plot while details are still loading. The fields
        // around them render from whatever the item already holds.
        if (state.detailsLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Cyan, trackColor = Outline)
            Text(stringResource(R.string.loading_details), color = Muted, fontSize = 13.sp)
        }
        // When collapsed, the plot is capped at 4 lines and ellipsized. When expanded, the line
        // limit is lifted entirely.
        item.plot?.takeIf { it.isNotBlank() }?.let { plot ->
            Text(
                plot,
                color = Soft,
                fontSize = 16.sp,
                lineHeight = 23.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (expanded.value) Int.MAX_VALUE else 4,
            )
            // Long plots get a toggle to expand or collapse the text.
            if (plot.length > 180) {
                // Clicking flips the caller's MutableState, which triggers recomposition of both
                // the label and the plot's maxLines.
                Text(
                    stringResource(if (expanded.value) R.string.see_less else R.string.see_more),
                    modifier = Modifier.clickable { expanded.value = !expanded.value },
                    color = Cyan,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // Exactly one primary button is chosen by kind, except for series, which show none when no
        // next episode is given.
        when (item.kind) {
            ContentKind.SERIES -> next?.let { episode ->
                val resume = state.progress.firstOrNull { it.key == episode.item.key }?.positionMs ?: 0L
                PlayButton(stringResource(R.string.play_episode, episode.season, episode.number)) {
                    actions.onPlay(episode.item, resume)
                }
            }
            // Live channels always start at position 0, with no resume.
            ContentKind.LIVE -> PlayButton(stringResource(R.string.watch_channel)) {
                actions.onPlay(item, 0L)
            }
            else -> PlayButton(
                stringResource(if (progress != null && progress.positionMs > 0L) R.string.resume else R.string.play)
            ) {
                // The label switches to Resume only when the saved position is above 0. The
                // position is passed through either way, and a missing progress falls back to 0.
                actions.onPlay(item, progress?.positionMs ?: 0L)
            }
        }
        // The row scrolls horizontally so the optional buttons stay reachable when they exceed the
        // screen width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            BrandButton(
                stringResource(if (favorite) R.string.remove_favorite else R.string.add_favorite),
                onClick = { actions.onFavorite(item) },
                secondary = true,
            )
            // The trailer button appears only for a non-blank URL, and that URL is passed to the
            // action.
            item.trailerUrl?.takeIf { it.isNotBlank() }?.let { trailer ->
                BrandButton(
                    stringResource(R.string.trailer),
                    onClick = { actions.onTrailer(trailer) },
                    secondary = true,
                )
            }
            // Preview is offered only for live items viewed inside the live section. The details
            // are dismissed before the preview action is called.
            if (item.kind == ContentKind.LIVE && state.section == SunsetSection.LIVE) {
                BrandButton(
                    stringResource(R.string.preview),
                    onClick = {
                        actions.onDismissDetails()
                        actions.onPreview(item)
                    },
                    secondary = true,
                )
            }
        }
    }
}
