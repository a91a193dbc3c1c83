package com.mivizo.core

object Progress {
    private const val COMPLETED_PERCENT = 95

    /**
     * An episode-code marker: S01E02, 1x02, a bare E02, EPISODE 2, CAPITULO 3 or CAP. 3. A bare
     * number is never a marker. A marker must not be glued to letters or digits on either side.
     */
    private val episodeMarkers = Regex(
        pattern = """(?<![A-Za-z0-9])(?:S\d{1,2}\s*[-:._ ]?\s*E\d{1,3}|\d{1,2}x\d{1,3}|E\d{1,3}|(?:Episodio|Episode|Cap[ií]tulo|Cap\.?|Ep\.?)\s*\d{1,3})(?![A-Za-z0-9])""",
        option = RegexOption.IGNORE_CASE,
    )

    fun isResumable(p: WatchProgress): Boolean {
        if (p.positionMs <= 0) return false
        if (p.durationMs <= 0) return true
        // Integer cross-multiplication avoids floats; 57,000 ms of 60,000 is exactly 95%, so it is
        // not resumable. Any position with an unknown duration is resumable.
        return p.positionMs * 100 < p.durationMs * COMPLETED_PERCENT
    }

    fun isFinished(p: WatchProgress): Boolean {
        if (p.durationMs <= 0) return false
        // Same 95% threshold as isResumable, so an item with a known duration is never both
        // resumable and finished.
        return p.positionMs * 100 >= p.durationMs * COMPLETED_PERCENT
    }

    fun fraction(p: WatchProgress): Float? {
        if (p.durationMs <= 0) return null
        return (p.positionMs.toFloat() / p.durationMs).coerceIn(0f, 1f)
    }

    /** Whole percent watched, floored so a just-started item never reads 0%. */
    fun percent(p: WatchProgress): Int? {
        val f = fraction(p) ?: return null
        // 300 ms of 60,000 is 0.5%, which truncates to 0 and is then raised to 1.
        return (f * 100).toInt().coerceAtLeast(if (p.positionMs > 0) 1 else 0)
    }

    /** Minutes left to watch, rounded up so the last second never shows as 0. */
    fun remainingMinutes(p: WatchProgress): Int? {
        if (p.durationMs <= 0) return null
        val remainingMs = (p.durationMs - p.positionMs).coerceAtLeast(0L)
        // Ceiling division: 60,001 ms left gives 2 minutes, and a negative remainder gives 0.
        return ((remainingMs + 59_999L) / 60_000L).toInt()
    }

    /**
     * Picks the most recently updated resumable episode. Returns null when no episode has
     * resumable progress.
     */
    fun seriesProgress(
        seriesKey: String,
        series: CatalogItem,
        episodes: List<Episode>,
        progress: Map<String, WatchProgress>,
    ): SeriesProgress? =
        episodes
            .mapNotNull { episode -> progress[episode.item.key]?.takeIf(::isResumable)?.let { episode to it } }
            .maxByOrNull { (_, watched) -> watched.updatedAtMs }
            ?.let { (episode, watched) -> SeriesProgress(seriesKey, series, episode, watched) }

    fun episodeCode(ep: Episode, separator: String = " "): String = "S${ep.season}${separator}E${ep.number}"

    /**
     * Strip the duplicated series name and the episode/season marker out of a provider episode
     * title, leaving the human part. Provider titles look like
     * "The Boys - A Gadget Called Teddy - S02E02"; we only want "A Gadget Called Teddy".
     */
    fun cleanEpisodeTitle(title: String, seriesTitle: String?): String {
        var rest = title.trim()

        // Drop a leading copy of the series title (case-insensitive), with whatever separators follow.
        if (!seriesTitle.isNullOrBlank()) {
            // The title is escaped and removed only before a separator, at the end, or ahead of a
            // marker. The lookahead leaves the marker for the next step.
            val series = Regex(
                pattern = "^" + Regex.escape(seriesTitle.trim()) + """\s*(?:[-:–—|·]|$|(?=(?:S\d{1,2}\s*[-:._ ]?\s*E\d{1,3}|\d{1,2}x\d{1,3}|E\d{1,3}|(?:Episodio|Episode|Cap[ií]tulo|Cap\.?|Ep\.?)\s*\d{1,3})))""",
                option = RegexOption.IGNORE_CASE,
            )
            rest = series.replace(rest, "")
        }

        // Remove the marker wherever it sits.
        rest = episodeMarkers.replace(rest, " ")

        // Tidy up: repeated separators collapse, leftover edge separators go, whitespace settles.
        rest = Regex("""(?:\s*[-:–—|·]\s*){2,}""").replace(rest, " - ")
        rest = Regex("""^[\s-:–—|·.]+|[\s-:–—|·]+$""").replace(rest, "")
        rest = Regex("""\s{2,}""").replace(rest, " ").trim()

        return rest
    }

    fun epgFraction(entry: EpgEntry, nowSeconds: Long): Float? {
        val start = entry.startSeconds ?: return null
        val end = entry.endSeconds ?: return null
        if (end <= start) return null
        // Before the start this reads 0, and after the end it reads 1.
        return ((nowSeconds - start).toFloat() / (end - start)).coerceIn(0f, 1f)
    }

    fun epgElapsedMinutes(entry: EpgEntry, nowSeconds: Long): Int? {
        val start = entry.startSeconds ?: return null
        val end = entry.endSeconds
        if (end != null && end <= start) return null
        val elapsed = (nowSeconds - start).coerceAtLeast(0)
        val bounded = if (end != null) elapsed.coerceAtMost(end - start) else elapsed
        // Floored minutes, capped at the slot length. An entry with no end counts up from its
        // start without limit.
        return (bounded / 60L).toInt()
    }

    fun epgRemainingMinutes(entry: EpgEntry, nowSeconds: Long): Int? {
        val end = entry.endSeconds ?: return null
        val start = entry.startSeconds
        if (start != null && end <= start) return null
        val remaining = (end - nowSeconds).coerceAtLeast(0)
        // Seconds are rounded up, so 61 seconds left reads 2 minutes.
        return ((remaining + 59) / 60L).toInt()
    }

    fun epgCurrent(entries: List<EpgEntry>, nowSeconds: Long): EpgEntry? {
        val timed = entries
            .filter { entry ->
                val start = entry.startSeconds
                val end = entry.endSeconds
                start != null && end != null && end > start
            }
            .sortedBy { it.startSeconds }
        // Prefers the entry airing now. Otherwise it falls back to the earliest entry that has not
        // ended yet.
        return timed.firstOrNull { entry ->
            val start = entry.startSeconds ?: return@firstOrNull false
            val end = entry.endSeconds ?: return@firstOrNull false
            start <= nowSeconds && nowSeconds < end
        } ?: timed.firstOrNull { entry ->
            val end = entry.endSeconds ?: return@firstOrNull false
            end > nowSeconds
        }
    }

    fun epgUpcoming(entries: List<EpgEntry>, nowSeconds: Long): List<EpgEntry> {
        val current = epgCurrent(entries, nowSeconds)
        // With no current entry, upcoming means starting after now.
        val currentStart = current?.startSeconds ?: nowSeconds
        return entries
            .filter { entry ->
                val start = entry.startSeconds
                // Reference inequality drops the current entry itself even when another entry
                // shares its start.
                start != null && start > currentStart && entry !== current
            }
            .filter { entry ->
                val start = entry.startSeconds ?: return@filter false
                // Entries without an end are kept. An end at or before the start drops the entry.
                val end = entry.endSeconds ?: return@filter true
                end > start
            }
            .sortedBy { it.startSeconds }
    }
}
