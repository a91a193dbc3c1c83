package com.mivizo.data.provider

import com.mivizo.core.ProviderCredentials
import com.mivizo.core.ProviderFailure
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import okhttp3.Response

/**
 * Runs one request with at most one retry, each attempt on a fresh call.
 * A failure already classified as a [ProviderFailure] is thrown as is, except
 * [ProviderFailure.Unreachable], which is retried like an [IOException] when
 * [canRetry] allows it. [canRetry] is asked before the retry delay. Any other
 * exception is reported as [ProviderFailure.InvalidResponse].
 */
internal suspend fun <T> XtreamApi.requestWithRetry(
    credentials: ProviderCredentials,
    action: String?,
    parameters: Map<String, String>,
    canRetry: () -> Boolean,
    stream: Boolean,
    parse: suspend (Response) -> T,
): T {
    // The request is built once and reused, but each attempt gets a new call.
    val request = Request.Builder().url(XtreamUrls.api(credentials, action, parameters)).get().build()
    // Two attempts, numbered 0 and 1.
    for (attempt in 0 until 2) {
        try {
            // An OkHttp Call runs only once, so each attempt needs a new one.
            return withCancellableCall(client.newCall(request)) { parseResult(stream, parse) }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown first so the IOException and Exception branches below never
            // turn a cancelled coroutine into a provider failure.
            throw cancellation
        } catch (failure: ProviderFailure.Unreachable) {
            diagnose(action, attempt, failure)
            // The second attempt never retries, and a retry delay of 500 ms waits between 500 and
            // 999 ms.
            if (attempt == 1 || !canRetry()) throw failure
            // Jittered delay before the retry.
            delay(retryDelayMs + if (retryDelayMs > 0) Random.nextLong(retryDelayMs) else 0L)
        } catch (failure: ProviderFailure) {
            // Other provider failures are final and never retried.
            diagnose(action, attempt, failure)
            throw failure
        } catch (failure: IOException) {
            // A call cancelled along with its coroutine surfaces as an IOException, so this
            // rethrows the cancellation instead of reporting Unreachable.
            currentCoroutineContext().ensureActive()
            diagnose(action, attempt, failure)
            // The IOException itself is not rethrown; the caller only sees Unreachable.
            if (attempt == 1 || !canRetry()) throw ProviderFailure.Unreachable()
            // This retry waits exactly retryDelayMs, without the jitter used for Unreachable.
            delay(retryDelayMs)
        } catch (failure: Exception) {
            diagnose(action, attempt, failure)
            // Parse and other unexpected errors are never retried.
            throw ProviderFailure.InvalidResponse()
        }
    }
    // Every second attempt returns or throws, so this only satisfies the return type.
    throw ProviderFailure.Unreachable()
}
