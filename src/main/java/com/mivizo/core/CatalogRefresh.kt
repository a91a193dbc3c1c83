package com.mivizo.core

/**
 * Per-kind staleness rule for catalog refresh; LIVE expires soonest.
 */
object CatalogRefresh {
    fun maxAgeMs(kind: ContentKind): Long =
        when (kind) {
            ContentKind.LIVE -> 30L * 60 * 1000
            else -> 12L * 60 * 60 * 1000
        }

    /** The kinds whose catalog is missing or expired at [nowMs]; all kinds without a cache. */
    fun staleKinds(
        refreshedAtMs: Map<ContentKind, Long>,
        nowMs: Long,
        hasCache: Boolean,
    ): List<ContentKind> {
        if (!hasCache) return ORDER
        return ORDER.filter { kind ->
            val at = refreshedAtMs[kind]
            at == null || at > nowMs || (nowMs - at) >= maxAgeMs(kind)
        }
    }

    /** "LIVE=…;MOVIE=…;SERIES=…" — entries for unknown kinds are dropped. */
    fun decode(text: String?): Map<ContentKind, Long> {
        val out = mutableMapOf<ContentKind, Long>()
        for (part in (text ?: "").split(';')) {
            val eq = part.split('=', limit = 2)
            if (eq.size != 2) continue
            val kind = ORDER.firstOrNull { it.name == eq[0] } ?: continue
            val at = eq[1].toLongOrNull() ?: continue
            out[kind] = at
        }
        return out
    }

    fun encode(stamps: Map<ContentKind, Long>): String =
        ORDER.mapNotNull { kind -> stamps[kind]?.let { "${kind.name}=$it" } }.joinToString(";")

    val ORDER = listOf(ContentKind.LIVE, ContentKind.MOVIE, ContentKind.SERIES)
}
