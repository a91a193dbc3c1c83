/*
 * Loads the trending rows, running on the IO dispatcher. load first tries the cache file. If the
 * file is too old or will not parse, it calls fetch over HTTP and parses the result. When that
 * parse succeeds, the raw text is written back to the cache. If the network or the parse fails, it
 * falls back to the stale cached text and then to an empty list.
 */
package com.mivizo.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mivizo.core.ContentKind
import com.mivizo.feature.catalog.TrendRow
import com.mivizo.feature.catalog.TrendTitle
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Descarga el feed de tendencias. Caché en disco con TTL de 6 h; si la red falla, sirve el
 * último JSON bueno del archivo.
 */
class TrendsClient(
    context: Context,
    private val url: String = Endpoints.of("trends", "https://feed.example/api/tendencias"),
) {
    private val cache = File(context.filesDir, "trends.json")
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Filas del caché si es reciente; si no, de la red; si la red falla, el último JSON bueno del archivo. */
    suspend fun load(): List<TrendRow> = withContext(Dispatchers.IO) {
        // A missing or unreadable file gives null here, which skips the freshness check and leaves
        // no fallback text.
        val cachedText = runCatching { cache.takeIf { it.isFile }?.readText() }.getOrNull()
        if (cachedText != null && System.currentTimeMillis() - cache.lastModified() < CACHE_TTL_MS) {
            parse(cachedText)?.let { return@withContext it }
        }
        // Cancellation is rethrown so the coroutine still stops. Any other failure becomes null
        // and leads to the fallback.
        val fresh = try { fetch() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        // The cache is rewritten only when the fetched text also parses, so the file always holds
        // the last parseable JSON.
        fresh?.let { parse(it) }.also { rows ->
            if (fresh != null && rows != null) {
                runCatching { cache.writeText(fresh) }
                return@withContext rows
            }
        } ?: cachedText?.let { parse(it) } ?: emptyList()
    }

    fun fetch(): String? {
        if (url.isBlank()) return null
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) return null
            val body = r.body ?: return null
            // contentLength is -1 when the length is unknown, so that case passes here and is
            // checked after reading instead.
            if (body.contentLength() > MAX_BYTES) return null
            return body.string().takeIf { it.length <= MAX_BYTES }
        }
    }

    companion object {
        private const val CACHE_TTL_MS = 6L * 60L * 60L * 1000L // 6 h
        private const val MAX_BYTES = 256 * 1024
        private const val MAX_TITLES_PER_ROW = 60

        fun parse(text: String): List<TrendRow>? {
            return runCatching {
                val root = Gson().fromJson(text, JsonObject::class.java)
                // A missing or different version returns null. A missing rows array or a wrong
                // JSON type throws, and runCatching also turns that into null.
                if (root.get("version")?.asInt != 1) return@runCatching null
                root.getAsJsonArray("rows").mapNotNull { el ->
                    val o = el.asJsonObject
                    // An unknown kind drops just that row, not the whole feed.
                    val kind = when (o.get("kind")?.asString) {
                        "MOVIE" -> ContentKind.MOVIE
                        "SERIES" -> ContentKind.SERIES
                        else -> return@mapNotNull null
                    }
                    val titles = o.getAsJsonArray("titles")?.mapNotNull { t -> parseTitle(t) }
                        ?.take(MAX_TITLES_PER_ROW).orEmpty()
                    val t = o.get("title")?.asString?.trim().orEmpty()
                    // A row needs at least one valid title and a non-blank title. key defaults to
                    // that title, and only the first six valid rows are kept.
                    if (titles.isEmpty() || t.isEmpty()) null
                    else TrendRow(o.get("key")?.asString ?: t, t, kind, titles)
                }.take(6)
            }.getOrNull()
        }

        private fun parseTitle(t: JsonElement): TrendTitle? {
            // Plain string entries become name-only titles, and blank ones are dropped.
            if (t.isJsonPrimitive) return t.asString.trim().takeIf { it.isNotEmpty() }?.let { TrendTitle(it) }
            val j = t.asJsonObject
            val name = j.get("t")?.asString?.trim().orEmpty()
            if (name.isEmpty()) return null
            val original = j.get("o")?.asString?.trim()?.takeIf { it.isNotEmpty() }
            val year = j.get("y")?.takeIf { it.isJsonPrimitive }?.asInt
            return TrendTitle(name, original, year)
        }
    }
}
