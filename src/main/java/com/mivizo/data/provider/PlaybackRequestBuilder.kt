/*
 * Builds a playback request for a catalog item unless the account has expired.
 */
package com.mivizo.data.provider

import com.mivizo.core.Account
import com.mivizo.core.CatalogItem
import com.mivizo.core.PlaybackRequest
import com.mivizo.core.ProviderFailure

suspend fun buildPlaybackRequest(account: Account, item: CatalogItem, startPositionMs: Long): PlaybackRequest {
    // Refuse playback once the line's expiry time has passed.
    if (account.info.expiresAtSeconds?.let { it <= System.currentTimeMillis() / 1000 } == true) {
        // Expiry is in seconds; equal to now counts as expired, and a null expiry never blocks.
        throw ProviderFailure.Expired()
    }
    // A negative start position is clamped to 0, so -500 becomes 0.
    return PlaybackRequest(
        key = item.key,
        title = item.title,
        uri = XtreamUrls.playback(account.credentials, item, account.info.outputFormats),
        kind = item.kind,
        startPositionMs = startPositionMs.coerceAtLeast(0),
    )
}
