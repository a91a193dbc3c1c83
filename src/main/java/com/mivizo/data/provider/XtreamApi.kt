/*
 * Wraps the provider's player_api.php calls for login, categories, catalog listings, details and
 * the short EPG. Each network call goes through requestWithRetry, either via request, whose retry
 * predicate never blocks a retry, or from catalogStream, which stops retries once a batch has gone
 * out. The internal helpers run a call so that cancelling the coroutine cancels it, close
 * responses, log failed attempts and read bodies.
 */
package com.mivizo.data.provider

import android.util.Log
import com.mivizo.core.AccountInfo
import com.mivizo.core.CatalogItem
import com.mivizo.core.Category
import com.mivizo.core.ContentDetails
import com.mivizo.core.ContentKind
import com.mivizo.core.EpgEntry
import com.mivizo.core.ProviderCredentials
import com.mivizo.core.ProviderFailure
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.Reader
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response

/** Client of the provider's Xtream API (player_api.php); every answer is parsed by XtreamJson. */
class XtreamApi(
    internal val client: OkHttpClient = OkHttpClient(),
    internal val retryDelayMs: Long = 500L,
) {
    /**
     * Login sends no action; diagnose logs such attempts as "login".
     */
    suspend fun login(credentials: ProviderCredentials): AccountInfo =
        request(credentials, null) { readLogin(it) }

    /**
     * The action comes from section, e.g. MOVIE gives get_vod_categories; EPISODE throws NotFound
     * before any request.
     */
    suspend fun categories(credentials: ProviderCredentials, kind: ContentKind): List<Category> =
        request(credentials, "get_${section(kind)}_categories") { XtreamJson.categories(it, kind) }

    /** Streams the kind's list to [onBatch] in batches, each item sanitized; a retry only happens before the first batch. */
    suspend fun catalogStream(
        credentials: ProviderCredentials,
        kind: ContentKind,
        onBatch: suspend (List<CatalogItem>) -> Unit,
    ) {
        // Set once a batch has been delivered; the retry predicate reads it, so a failure after
        // that point is not retried and items already handed over are not sent twice.
        var sent = false
        // Series are listed under get_series, the others under get_<section>_streams, e.g. LIVE
        // gives get_live_streams.
        val action = if (kind == ContentKind.SERIES) "get_series" else "get_${section(kind)}_streams"
        requestWithRetry(credentials, action, emptyMap(), { !sent }, stream = true) { response ->
            readResult(response, stream = true) { reader ->
                val batch = ArrayList<CatalogItem>(BATCH)
                for (item in XtreamJson.catalogSequence(reader, kind)) {
                    batch += MetadataSanitizer.item(item, credentials)
                    if (batch.size == BATCH) {
                        sent = true
                        // A copy is passed because batch is cleared and refilled right after.
                        onBatch(batch.toList())
                        batch.clear()
                    }
                }
                // The remainder goes out last, e.g. 1234 items arrive as 500, 500 and 234.
                if (batch.isNotEmpty()) onBatch(batch)
            }
        }
    }

    /** Movies and series have an info call; channels and episodes keep the item as it is. */
    suspend fun details(credentials: ProviderCredentials, item: CatalogItem): ContentDetails = when (item.kind) {
        ContentKind.MOVIE -> request(credentials, "get_vod_info", mapOf("vod_id" to item.id)) { readDetails(it, item, credentials) }
        ContentKind.SERIES -> request(credentials, "get_series_info", mapOf("series_id" to item.id)) { readDetails(it, item, credentials) }
        ContentKind.LIVE, ContentKind.EPISODE -> ContentDetails(item)
    }

    suspend fun epg(credentials: ProviderCredentials, item: CatalogItem): List<EpgEntry> =
        request(credentials, "get_short_epg", mapOf("stream_id" to item.id)) { readEpg(it) }

    /**
     * Non-streamed read with a retry predicate that always allows a retry.
     */
    private suspend fun <T> request(
        credentials: ProviderCredentials,
        action: String?,
        parameters: Map<String, String> = emptyMap(),
        parse: suspend (Reader) -> T,
    ): T = requestWithRetry(credentials, action, parameters, { true }, stream = false) { readResult(it, stream = false, parse) }

    private fun section(kind: ContentKind): String = when (kind) {
        ContentKind.LIVE -> "live"
        ContentKind.MOVIE -> "vod"
        ContentKind.SERIES -> "series"
        ContentKind.EPISODE -> throw ProviderFailure.NotFound()
    }

    /**
     * Executes [call] off the caller's thread; if the calling coroutine is cancelled meanwhile,
     * the call is cancelled too, so a blocked read ends at once.
     */
    internal suspend fun <T> withCancellableCall(call: Call, block: suspend Response.() -> T): T = coroutineScope {
        val owner = coroutineContext
        // UNDISPATCHED starts the watcher at once, before execute blocks the IO thread below.
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) { call.watchCancellation(owner) }
        try {
            withContext(Dispatchers.IO) { call.execute().block() }
        } finally {
            // coroutineScope waits for its children, so without this cancel the function would not
            // return while the watcher is still running.
            watcher.cancel()
        }
    }

    /** Hands the response to [parse] and closes it afterwards, streamed or not. */
    internal suspend fun <T> Response.parseResult(stream: Boolean, parse: suspend (Response) -> T): T =
        use { parse(it) }

    /** Logs the failed attempt without the URL, which carries the credentials. */
    internal fun diagnose(action: String?, attempt: Int, failure: Throwable) {
        // attempt is zero-based, so the first attempt is logged as attempt 1.
        Log.w("XtreamApi", "${action ?: "login"} attempt ${attempt + 1}: ${failure.javaClass.simpleName}")
    }

    /**
     * One read may return fewer chars than asked, so it loops until limit chars are in or the
     * reader ends; e.g. limit 10 with reads of 4 then 6 gives 10 chars, and an empty reader gives
     * "".
     */
    internal fun readUpTo(reader: Reader, limit: Int): String {
        val buffer = CharArray(limit)
        var count = 0
        while (count < limit) {
            val read = reader.read(buffer, count, limit - count)
            if (read < 0) break
            count += read
        }
        return String(buffer, 0, count)
    }

    /**
     * Presizes the buffer with the content length when it fits an array; an unknown length (-1),
     * zero or one above Int.MAX_VALUE starts at 8192, and the buffer grows as copyTo writes.
     */
    internal fun readAll(input: InputStream, contentLength: Long): ByteArray =
        ByteArrayOutputStream(if (contentLength in 1..Int.MAX_VALUE) contentLength.toInt() else 8192)
            .also { input.copyTo(it) }
            .toByteArray()

    private companion object {
        const val BATCH = 500
    }
}
