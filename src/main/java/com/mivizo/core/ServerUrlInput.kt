/*
 * Checks a typed server address against pattern and rebuilds it from scheme, lowercased host, port
 * and path. It defaults to http and returns null for any input it rejects.
 */
package com.mivizo.core

object ServerUrlInput {
    @JvmField
    val pattern = Regex("""^(https?://)?([a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)*)(:\d{1,5})?((?:/[a-z0-9._~%-]*)*)$""", RegexOption.IGNORE_CASE)

    fun normalize(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.any { it.isWhitespace() || it in "@?#" }) return null
        val match = pattern.matchEntire(value) ?: return null
        val scheme = match.groupValues[1].ifEmpty { "http://" }.lowercase()
        val host = match.groupValues[2].lowercase()
        val port = match.groupValues[3]
        if (port.isNotEmpty() && port.drop(1).toInt() !in 1..65535) return null
        val path = match.groupValues[4].trimEnd('/').replace(Regex("""/(player_api|get|xmltv|panel_api)\.php$""", RegexOption.IGNORE_CASE), "").trimEnd('/')
        if (path.contains("//")) return null
        return "$scheme$host$port$path"
    }
}
