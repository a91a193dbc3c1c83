/*
 * Builds the addresses used to reach a provider server. [base] checks and normalises the server
 * address, and [api] and [playback] both start from it. [api] puts the credentials and an optional
 * action in the query of player_api.php, while [playback] puts them in path segments before the
 * item's file name. [youtubeTrailer] stands apart and turns a trailer value into a YouTube watch
 * link or null.
 */
package com.mivizo.data.provider

import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.core.ProviderCredentials
import com.mivizo.core.ProviderFailure
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object XtreamUrls {
    /**
     * Eleven letters, digits, underscores or hyphens; matched against bare ids and against ids
     * taken from links.
     */
    private val YOUTUBE_ID = Regex("[A-Za-z0-9_-]{11}")

    fun base(raw: String): HttpUrl {
        val parsed = requireNotNull(raw.trim().toHttpUrlOrNull()) { throw ProviderFailure.InvalidResponse() }
        // Addresses that carry user info, a query or a fragment are rejected with InvalidResponse
        // before anything is appended.
        require(parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.query == null && parsed.fragment == null) {
            throw ProviderFailure.InvalidResponse()
        }
        return parsed.newBuilder().apply { if (!parsed.encodedPath.endsWith('/')) addPathSegment("") }.build()
    }

    fun api(credentials: ProviderCredentials, action: String?, parameters: Map<String, String>): HttpUrl =
        base(credentials.serverUrl).newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", credentials.username)
            .addQueryParameter("password", credentials.password)
            .apply { action?.let { addQueryParameter("action", it) } }
            .apply { parameters.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()

    fun playback(
        credentials: ProviderCredentials,
        item: CatalogItem,
        formats: List<String>,
    ): String {
        val section = when (item.kind) {
            ContentKind.LIVE -> "live"
            ContentKind.MOVIE -> "movie"
            ContentKind.EPISODE -> "series"
            ContentKind.SERIES -> throw ProviderFailure.NotFound()
        }
        // Live streams prefer ts over m3u8 when both are listed; an empty list falls back to ts,
        // and a list with neither is rejected.
        val extension = if (item.kind == ContentKind.LIVE) when {
            formats.any { it.equals("ts", true) } -> "ts"
            formats.any { it.equals("m3u8", true) } -> "m3u8"
            formats.isNotEmpty() -> throw ProviderFailure.InvalidResponse()
            else -> "ts"
        } else item.extension.lowercase().also {
            // Other kinds use the item's own extension, lowercased and limited to 1–12 letters or
            // digits.
            require(it.matches(Regex("[a-z0-9]{1,12}"))) { throw ProviderFailure.InvalidResponse() }
        }
        require(item.id.isNotBlank()) { throw ProviderFailure.NotFound() }
        // Example: for a live item with user u, password p and id 42, the result is base +
        // live/u/p/42.ts.
        return base(credentials.serverUrl).newBuilder()
            .addPathSegment(section)
            .addPathSegment(credentials.username)
            .addPathSegment(credentials.password)
            .addPathSegment("${item.id}.$extension")
            .build()
            .toString()
    }

    fun youtubeTrailer(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (YOUTUBE_ID.matches(value)) return "https://www.youtube.com/watch?v=$value"
        val url = value.toHttpUrlOrNull() ?: return null
        // A value that is not a bare id must parse as an https URL with no user info.
        if (url.scheme != "https" || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        // An id is taken only from youtu.be/<id>, /watch?v=<id>, /embed/<id> or /shorts/<id> on
        // these hosts, and it must still match YOUTUBE_ID or the result is null.
        val id = when (url.host.lowercase()) {
            "youtu.be" -> url.pathSegments.firstOrNull()
            "youtube.com", "www.youtube.com", "m.youtube.com" -> when {
                url.encodedPath == "/watch" -> url.queryParameter("v")
                url.pathSegments.firstOrNull() in listOf("embed", "shorts") -> url.pathSegments.getOrNull(1)
                else -> null
            }
            else -> null
        }?.takeIf { it.matches(YOUTUBE_ID) } ?: return null
        return "https://www.youtube.com/watch?v=$id"
    }
}
