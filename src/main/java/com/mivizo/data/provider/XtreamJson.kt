/*
 * Turns Xtream-style JSON responses read from a Reader into the core models: account checks,
 * failure classification, category lists, streamed catalog items, item details with episodes, and
 * EPG listings. The JsonObject extensions normalize field lookups so that blank values and the
 * literal "null" count as absent. root and readArray enforce the top-level shape, and item maps
 * any object to a CatalogItem, filling gaps from an optional fallback. catalogSequence is lazy, so
 * its Reader must stay open until the sequence has been fully consumed. Unexpected shapes surface
 * as ProviderFailure.InvalidResponse.
 */
package com.mivizo.data.provider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import com.mivizo.core.AccountInfo
import com.mivizo.core.CatalogItem
import com.mivizo.core.Category
import com.mivizo.core.ContentDetails
import com.mivizo.core.ContentKind
import com.mivizo.core.EpgEntry
import com.mivizo.core.Episode
import com.mivizo.core.ProviderFailure
import okio.ByteString.Companion.decodeBase64
import java.io.IOException
import java.io.Reader

internal object XtreamJson {
    /**
     * Returns the value under the first name that holds a non-blank primitive, trimmed. For
     * example, {"id":" ","stream_id":"7"} with text("id","stream_id") gives "7".
     */
    fun JsonObject.text(vararg names: String): String? =
        names.firstNotNullOfOrNull { name ->
            get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim()?.ifBlank { null }?.takeUnless { it == "null" }
        }

    fun JsonObject.obj(name: String): JsonObject? =
        get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /**
     * long and int parse whatever text picked, so a non-numeric value under an earlier name yields
     * null without trying later names.
     */
    fun JsonObject.long(vararg names: String): Long? = text(*names)?.toLongOrNull()
    fun JsonObject.int(vararg names: String): Int? = text(*names)?.toIntOrNull()
    /**
     * Collects from every name, splitting primitives on commas and removing duplicates across
     * arrays. For example, "A, B" plus ["B","C"] gives [A, B, C]. Object values contribute
     * nothing.
     */
    fun JsonObject.strings(vararg names: String): List<String> = names.flatMap { name ->
        when (val value = get(name)) {
            null, is JsonNull -> emptyList()
            is JsonArray -> value.mapNotNull { it.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim()?.ifBlank { null } }
            is JsonPrimitive -> value.asString.split(',').map(String::trim).filter(String::isNotEmpty)
            else -> emptyList()
        }
    }.distinct()

    /**
     * Classifies an error body. Unparseable bodies count as Unauthorized, an Expired status is
     * checked first, and otherwise the lowercased error_code, error and message fields are matched
     * against connection-limit phrases.
     */
    fun rejection(reader: Reader): ProviderFailure {
        val json = try {
            root(reader)
        } catch (_: Exception) {
            return ProviderFailure.Unauthorized()
        }
        val info = json.obj("user_info")
        if (info?.text("status").equals("Expired", true)) return ProviderFailure.Expired()
        val signals = listOf("error_code", "error", "message").mapNotNull { json.text(it)?.lowercase() }
        return if (signals.any {
                it in setOf("max_connections", "connection_limit", "limit_reached") ||
                    "maximum connections exceeded" in it || "connection limit exceeded" in it
            }
        ) {
            ProviderFailure.LimitReached()
        } else {
            ProviderFailure.Unauthorized()
        }
    }

    /**
     * The check order matters: an Expired status wins over auth "0", and a status other than
     * Active is rejected before the expiry date is compared with nowSeconds.
     */
    fun login(
        reader: Reader,
        nowSeconds: Long,
    ): AccountInfo {
        val json = root(reader)
        val info = json.obj("user_info") ?: throw ProviderFailure.InvalidResponse()
        if (info.text("status").equals("Expired", true)) throw ProviderFailure.Expired()
        if (info.text("auth") in setOf("0", "false")) throw ProviderFailure.Unauthorized()
        if (info.text("status")?.let { !it.equals("Active", true) } == true) throw ProviderFailure.Unauthorized()
        // An exp_date of zero or below is treated as having no expiry.
        val expirationSeconds = info.long("exp_date")?.takeIf { it > 0 }
        if (expirationSeconds != null && expirationSeconds <= nowSeconds) throw ProviderFailure.Expired()
        // A body with neither a positive auth flag nor any status cannot be judged. One with only
        // status "Active" still passes.
        if (info.text("auth") !in setOf("1", "true") && info.text("status") == null) {
            throw ProviderFailure.InvalidResponse()
        }
        // Non-positive limits and negative connection counts become null rather than being
        // reported.
        val maxConnections = info.int("max_connections")?.takeIf { it > 0 }
        val activeConnections = info.int("active_cons")?.takeIf { it >= 0 }
        val allowedOutputFormats = info.strings("allowed_output_formats")
        val serverTimezone = json.obj("server_info")?.text("timezone")
        return AccountInfo(info.text("status"), expirationSeconds, maxConnections, activeConnections, allowedOutputFormats, serverTimezone)
    }

    fun categories(
        reader: Reader,
        kind: ContentKind,
    ): List<Category> =
        buildList {
            // Entries lacking either an id or a name are silently dropped.
            readArray(reader) { value ->
                val id = value.text("category_id")
                val name = value.text("category_name")
                if (id != null && name != null) add(Category(id, name, kind))
            }
        }

    /**
     * Parsing runs only as the caller iterates, so failures are thrown from the iteration itself.
     * Objects that item rejects are skipped.
     */
    fun catalogSequence(
        reader: Reader,
        kind: ContentKind,
    ): Sequence<CatalogItem> =
        sequence {
            try {
                val json = JsonReader(reader)
                if (json.peek() != JsonToken.BEGIN_ARRAY) throw ProviderFailure.InvalidResponse()
                json.beginArray()
                while (json.hasNext()) {
                    if (json.peek() != JsonToken.BEGIN_OBJECT) {
                        json.skipValue()
                        continue
                    }
                    item(JsonParser.parseReader(json).asJsonObject, kind)?.let { yield(it) }
                }
                json.endArray()
                // Content after the closing bracket makes the whole response invalid.
                if (json.peek() != JsonToken.END_DOCUMENT) throw ProviderFailure.InvalidResponse()
            } catch (_: MalformedJsonException) {
                throw ProviderFailure.InvalidResponse()
            } catch (_: JsonSyntaxException) {
                throw ProviderFailure.InvalidResponse()
            } catch (exception: JsonIOException) {
                // An I/O error wrapped by Gson is rethrown as-is, keeping network failures
                // distinct from bad JSON.
                throw (exception.cause as? IOException) ?: ProviderFailure.InvalidResponse()
            }
        }

    /**
     * For movies, the fields in movie_data are read, with info attached under it as a nested
     * "info". For series, the info fields overlay the original item. In both cases the original
     * fills any gaps.
     */
    fun details(
        reader: Reader,
        original: CatalogItem,
    ): ContentDetails {
        val json = root(reader)
        if (original.kind == ContentKind.MOVIE) {
            val movie = json.obj("movie_data") ?: JsonObject()
            // This mutates the parsed movie_data object so that item reads the descriptive fields
            // from info.
            json.obj("info")?.let { movie.add("info", it) }
            return ContentDetails(item(movie, ContentKind.MOVIE, original) ?: original)
        }
        val info = json.obj("info") ?: JsonObject()
        val merged = item(info, ContentKind.SERIES, original) ?: original
        val episodes =
            json.obj("episodes")?.entrySet()?.flatMap { (seasonNumber, value) ->
                value.takeIf(JsonElement::isJsonArray)?.asJsonArray?.mapNotNull { element ->
                    if (!element.isJsonObject) return@mapNotNull null
                    val episodeJson = element.asJsonObject
                    val fallback =
                        CatalogItem("", original.title, ContentKind.EPISODE, original.categoryId, original.imageUrl, extension = original.extension)
                    val episode = item(episodeJson, ContentKind.EPISODE, fallback) ?: return@mapNotNull null
                    if (episode.id.isBlank()) return@mapNotNull null
                    Episode(
                        episode,
                        season = episodeJson.int("season") ?: seasonNumber.toIntOrNull() ?: 0,
                        number = episodeJson.int("episode_num") ?: 0,
                    )
                }.orEmpty()
            }.orEmpty().sortedWith(compareBy(Episode::season, Episode::number))
        return ContentDetails(merged, episodes)
    }

    /**
     * Missing or non-array listings give an empty list rather than an error.
     */
    fun epg(reader: Reader): List<EpgEntry> {
        val listings = root(reader).get("epg_listings")?.takeIf(JsonElement::isJsonArray)?.asJsonArray
            ?: return emptyList()
        return listings.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val entry = element.asJsonObject
            // Entries without a title are skipped. Titles and descriptions both pass through
            // decodeEpg.
            val title = entry.text("title") ?: return@mapNotNull null
            EpgEntry(
                title = decodeEpg(title),
                description = entry.text("description")?.let(::decodeEpg),
                startSeconds = entry.long("start_timestamp"),
                endSeconds = entry.long("stop_timestamp", "end_timestamp"),
            )
        }
    }

    // EPG text may arrive Base64-encoded; the raw value is kept unless it decodes to clean text.
    fun decodeEpg(value: String): String {
        return try {
            // Only strings whose length is a multiple of four and that use the Base64 alphabet are
            // attempted. A plain word like "News" can pass this shape test, so the character check
            // below decides whether the raw value is kept.
            if (value.length % 4 != 0 || !Regex("[A-Za-z0-9+/]*={0,2}").matches(value)) return value
            val decoded =
                value.decodeBase64()?.utf8() ?: return value
            if (decoded.any { it == '\uFFFD' || (it.code < 0x20 && it != '\n' && it != '\r' && it != '\t') }) value else decoded
        } catch (_: IllegalArgumentException) {
            value
        }
    }

    /**
     * Unlike catalogSequence, this reads eagerly and closes the reader through use. Non-object
     * elements are skipped.
     */
    fun readArray(
        reader: Reader,
        consume: (JsonObject) -> Unit,
    ) {
        JsonReader(reader).use { json ->
            if (json.peek() != JsonToken.BEGIN_ARRAY) throw ProviderFailure.InvalidResponse()
            json.beginArray()
            while (json.hasNext()) {
                if (json.peek() == JsonToken.BEGIN_OBJECT) {
                    consume(JsonParser.parseReader(json).asJsonObject)
                } else {
                    json.skipValue()
                }
            }
            json.endArray()
            if (json.peek() != JsonToken.END_DOCUMENT) throw ProviderFailure.InvalidResponse()
        }
    }

    /**
     * The top-level value must be a JSON object.
     */
    fun root(reader: Reader): JsonObject =
        JsonParser.parseReader(reader).takeIf(JsonElement::isJsonObject)?.asJsonObject
            ?: throw ProviderFailure.InvalidResponse()

    /**
     * Identity fields (id, title, category, image, extension, added) come from value. Descriptive
     * fields come from its nested info object, or from value itself when there is none. Without a
     * fallback, a missing id or title returns null.
     */
    fun item(
        value: JsonObject,
        kind: ContentKind,
        fallback: CatalogItem? = null,
    ): CatalogItem? {
        val info = value.obj("info") ?: value
        val id = value.text("stream_id", "series_id", "id") ?: fallback?.id ?: return null
        val title = value.text("name", "title") ?: fallback?.title ?: return null
        val aliases =
            info.strings(
                "original_name",
                "original_title",
                "name_en",
                "name_es",
                "title_en",
                "title_es",
                "aliases",
            ).filterNot { it == title }
        // The explicit seconds fields win. Otherwise an "h:m:s" or "m:s" duration is folded, so
        // "01:30:05" gives ((1*60)+30)*60+5 = 5405.
        val duration =
            info.long("duration_secs", "duration_seconds") ?: info.text("duration")?.let { value ->
                val parts = value.split(':')
                if (parts.size in 2..3 && parts.all { it.toLongOrNull() != null }) {
                    parts.fold(0L) { total, part -> total * 60 + part.toLong() }
                } else {
                    null
                }
            }
        val backdrop = info.strings("backdrop_path").firstOrNull() ?: info.text("backdrop")
        return CatalogItem(
            id = id,
            title = title,
            kind = kind,
            categoryId = value.text("category_id") ?: fallback?.categoryId ?: "",
            imageUrl = value.text("stream_icon", "cover", "movie_image") ?: info.text("movie_image", "cover") ?: fallback?.imageUrl,
            backdropUrl = backdrop ?: fallback?.backdropUrl,
            extension = value.text("container_extension") ?: fallback?.extension ?: "mp4",
            addedSeconds = value.long("added", "last_modified") ?: fallback?.addedSeconds,
            year = info.text("year") ?: info.text("releaseDate", "release_date")?.take(4) ?: fallback?.year,
            plot = info.text("plot", "description") ?: fallback?.plot,
            cast = info.strings("cast", "actors").ifEmpty { fallback?.cast ?: emptyList() },
            genre = info.text("genre") ?: fallback?.genre,
            durationSeconds = duration ?: fallback?.durationSeconds,
            tmdbId = info.text("tmdb_id", "tmdb", "tmdbid") ?: fallback?.tmdbId,
            trailerUrl = XtreamUrls.youtubeTrailer(info.text("youtube_trailer", "trailer")) ?: fallback?.trailerUrl,
            aliases = (aliases + fallback?.aliases.orEmpty()).distinct(),
            rating = value.rating(info) ?: fallback?.rating,
        )
    }

    /**
     * Prefers a 10-point rating (info before value), then a 5-point one (value before info)
     * doubled. Comma decimals are accepted, so "3,5" gives 7.0. Results outside (0, 10] become
     * null, letting the caller's fallback apply.
     */
    fun JsonObject.rating(info: JsonObject): Double? =
        ((info.text("rating") ?: text("rating"))?.replace(',', '.')?.toDoubleOrNull()
            ?: (text("rating_5based") ?: info.text("rating_5based"))
                ?.replace(',', '.')
                ?.toDoubleOrNull()
                ?.times(2))
            ?.takeIf { it > 0 && it <= 10 }
}
