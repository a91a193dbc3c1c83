/*
 * Turns an HTTP response into a ProviderFailure exception by status code, or else decodes the body
 * and hands it to the caller's parse function, either streamed or read whole first.
 */
package com.mivizo.data.provider

import com.mivizo.core.ProviderFailure
import java.io.Reader
import java.io.StringReader
import okhttp3.Response

internal suspend fun <T> XtreamApi.readResult(
    response: Response,
    stream: Boolean,
    parse: suspend (Reader) -> T
): T {
    when (response.code) {
        401, 403 -> {
            // A rejection found in the body is thrown first; only when none is found does a
            // generic Unauthorized follow.
            response.body?.charStream()?.use { XtreamJson.rejection(it)?.let { f -> throw f } }
            throw ProviderFailure.Unauthorized()
        }
        // A 404 whose body carries "user_info" is an account rejection rather than a missing resource
        404 -> throw response.body?.charStream()?.use { readUpTo(it, 4096) }.orEmpty()
            .let { text -> if (text.contains("user_info")) XtreamJson.rejection(StringReader(text)) else ProviderFailure.NotFound() }
        429 -> throw ProviderFailure.Unreachable()
    }
    if (!response.isSuccessful) throw ProviderFailure.Unreachable()
    val body = response.body ?: throw ProviderFailure.InvalidResponse()
    val charset = body.contentType()?.charset() ?: Charsets.UTF_8
    // Streaming parses directly from the body, while otherwise readAll loads it, given
    // contentLength, before parsing.
    return if (stream) body.byteStream().bufferedReader(charset).use { parse(it) }
    else body.byteStream().use { readAll(it, body.contentLength()) }.inputStream().reader(charset).use { parse(it) }
}
