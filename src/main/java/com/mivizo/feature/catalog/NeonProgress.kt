/*
 * Derives watch state for catalog items from SunsetUiState and renders programme-guide progress
 * and watch labels in Compose. Lookups resolve an item's stored progress, the episode behind it
 * and, for series, the episode recorded in series progress; resumeOf and watchedFractionOf build
 * on them. NEpgProgress draws a guide entry's bar and times against an epoch-seconds clock, which
 * rememberNowSeconds can supply by ticking on a fixed period.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.core.EpgEntry
import com.mivizo.core.Episode
import com.mivizo.core.Progress
import com.mivizo.core.SeriesProgress
import com.mivizo.core.WatchProgress

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Linear scan in which the first entry with a matching key wins; returns null when none matches.
 */
fun SunsetUiState.progressOf(key: String): WatchProgress? = progress.firstOrNull { it.key == key }

/**
 * Prefers the episode list of the open details; otherwise maps the episode to its series and
 * accepts only the episode stored in that series' progress.
 */
fun SunsetUiState.episodeOf(item: CatalogItem): Episode? {
    selectedDetails?.episodes?.firstOrNull { it.item.key == item.key }?.let { return it }

    val seriesKey = episodeSeries[item.key] ?: return null
    val sp = seriesProgress[seriesKey] ?: return null
    // Series progress holds a single episode, so any other episode of the same series yields null
    // here.
    return sp.episode.takeIf { it.item.key == item.key }
}

fun SunsetUiState.resumeOf(item: CatalogItem): ResumeInfo? = when (item.kind) {
    ContentKind.MOVIE, ContentKind.EPISODE -> progressOf(item.key)
        ?.takeIf { Progress.isResumable(it) }
        ?.let { ResumeInfo(item, it, if (item.kind == ContentKind.EPISODE) episodeOf(item) else null) }
    // For a series, the resume target is the stored episode's item rather than the series item
    // passed in.
    ContentKind.SERIES -> seriesProgress[item.key]
        ?.takeIf { Progress.isResumable(it.progress) }
        ?.let { ResumeInfo(it.episode.item, it.progress, it.episode) }
    ContentKind.LIVE -> null
}

/**
 * A position of 0 gives null, so unstarted movies and episodes get no bar; finished ones report 1f
 * whatever their raw fraction. Series skip the position check.
 */
fun SunsetUiState.watchedFractionOf(item: CatalogItem): Float? = when (item.kind) {
    ContentKind.MOVIE, ContentKind.EPISODE -> progressOf(item.key)
        ?.takeIf { it.positionMs > 0 }
        ?.let { if (Progress.isFinished(it)) 1f else Progress.fraction(it) }
    ContentKind.SERIES -> seriesProgress[item.key]?.let { Progress.fraction(it.progress) }
    ContentKind.LIVE -> null
}

/**
 * Swaps an episode for its series item only when both the episode-to-series mapping and that
 * series' progress exist; otherwise returns the item unchanged.
 */
fun SunsetUiState.continueCardOf(item: CatalogItem): CatalogItem {
    if (item.kind != ContentKind.EPISODE) return item
    val seriesKey = episodeSeries[item.key] ?: return item
    return seriesProgress[seriesKey]?.series ?: item
}

@Composable
fun NEpgProgress(
    entry: EpgEntry?,
    nowSeconds: Long,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Placeholder text for a missing guide entry; the early return skips the bar entirely.
    if (entry == null) {
        Text(
            stringResource(R.string.epg_unavailable),
            modifier = modifier,
            style = NType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        return
    }

    // When no fraction can be derived, an empty bar is drawn instead.
    val fraction = Progress.epgFraction(entry, nowSeconds) ?: 0f
    Column(modifier = modifier) {
        Text(
            entry.title,
            style = if (compact) NType.caption.copy(color = NType.body.color) else NType.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(if (compact) 4.dp else 8.dp))
        NProgressBar(fraction, Modifier.fillMaxWidth(), height = 4.dp)
        // Compact mode shows only the title and bar, without the elapsed, remaining and time text.
        if (!compact) {
            val elapsed = Progress.epgElapsedMinutes(entry, nowSeconds)
            val remaining = Progress.epgRemainingMinutes(entry, nowSeconds)
            val start = entry.startSeconds?.let { hhmm(it) }
            val end = entry.endSeconds?.let { hhmm(it) }
            // With one bound missing, only the other time shows, with no dash; with both missing
            // the string is empty and hidden below.
            val interval = listOfNotNull(start, end).joinToString(" – ")
            val progressText = listOfNotNull(
                elapsed?.let { stringResource(R.string.epg_elapsed, it) },
                remaining?.let { stringResource(R.string.epg_remaining, it) }
            ).joinToString(" / ")
            Spacer(Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A weight without fill lets this text shrink and ellipsize so the interval on the
                // right keeps its room.
                Text(
                    progressText,
                    style = NType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                if (interval.isNotEmpty()) {
                    Text(
                        interval,
                        style = NType.caption,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }
            }
        }
    }
}

/**
 * Null when percent is null; with an episode, the label names its episode code.
 */
@Composable
fun ResumeInfo.watchedLabel(): String? = percent?.let { value ->
    episode?.let { stringResource(R.string.progress_episode_watched, Progress.episodeCode(it), value) }
        ?: stringResource(R.string.progress_watched, value)
}

@Composable
fun ResumeInfo.continueLabel(seriesTitle: String): String {
    val episodeText = episode?.let {
        val cleanTitle = Progress.cleanEpisodeTitle(it.item.title, seriesTitle)
        // An empty cleaned title shows just the code, avoiding a dangling " - ".
        if (cleanTitle.isEmpty()) Progress.episodeCode(it, ":") else "${Progress.episodeCode(it, ":")} - $cleanTitle"
    } ?: target.title
    return stringResource(R.string.continue_watching_label, episodeText)
}

// Current epoch seconds, refreshed every periodMs.
@Composable
fun rememberNowSeconds(periodMs: Long = 30_000): Long {
    // remember keeps the value across recompositions; it starts from the clock at first
    // composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }
    // Keyed on periodMs, so a new period restarts the loop; leaving composition cancels it, which
    // ends the otherwise endless loop.
    LaunchedEffect(periodMs) {
        while (true) {
            delay(periodMs)
            now = System.currentTimeMillis() / 1_000
        }
    }
    return now
}

/**
 * Seconds are converted to milliseconds for Date; the pattern uses a 24-hour clock in the default
 * time zone, and a new formatter is built on each call.
 */
private fun hhmm(seconds: Long): String =
    SimpleDateFormat("HH:mm", Locale.US).format(Date(seconds * 1_000))
