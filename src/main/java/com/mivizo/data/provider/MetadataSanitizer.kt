package com.mivizo.data.provider

import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentDetails
import com.mivizo.core.ProviderCredentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Keeps provider metadata fit to store and show: an image or trailer link is kept only when it is
 * an http(s) URL without user info that does not carry the account's password.
 */
object MetadataSanitizer {
    fun item(item: CatalogItem, credentials: ProviderCredentials): CatalogItem = item.copy(
        imageUrl = link(item.imageUrl, credentials),
        backdropUrl = link(item.backdropUrl, credentials),
        trailerUrl = link(item.trailerUrl, credentials),
    )

    fun details(details: ContentDetails, credentials: ProviderCredentials): ContentDetails = ContentDetails(
        item(details.item, credentials),
        details.episodes.map { it.copy(item = item(it.item, credentials)) },
    )

    private fun link(value: String?, credentials: ProviderCredentials): String? {
        // Null, unparseable or non-http(s) values drop the link.
        val url = value?.toHttpUrlOrNull() ?: return null
        // Any user info in the URL drops the link, even when it is not the account's own.
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        val secret = credentials.password
        // A blank password skips the check. Otherwise ".../user/secret/1.jpg" or
        // "?password=secret" is dropped when the password is "secret".
        return value.takeUnless { secret.isNotBlank() && (secret in url.pathSegments || secret in url.queryParameterValues("password")) }
    }
}
