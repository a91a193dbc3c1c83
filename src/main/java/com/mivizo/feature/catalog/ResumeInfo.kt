package com.mivizo.feature.catalog

import com.mivizo.core.CatalogItem
import com.mivizo.core.Episode
import com.mivizo.core.Progress
import com.mivizo.core.WatchProgress

/** Saved watch progress for a target item, with its episode if any. */
data class ResumeInfo(val target: CatalogItem, val progress: WatchProgress, val episode: Episode?) {
    /**
     * These delegate to Progress on every read, so each value follows the current progress and may
     * be null.
     */
    val fraction: Float? get() = Progress.fraction(progress)
    val percent: Int? get() = Progress.percent(progress)
    val remainingMinutes: Int? get() = Progress.remainingMinutes(progress)
}
