package com.mivizo.data.provider

/**
 * Favorite marker row carrying only account and content key, with no payload.
 */
data class StoredFavorite(
    val accountId: String,
    val contentKey: String,
)
