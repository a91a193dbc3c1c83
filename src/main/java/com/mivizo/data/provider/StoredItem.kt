package com.mivizo.data.provider

/**
 * Stored row holding a JSON string per account and content key, shaped like StoredDetail.
 */
data class StoredItem(
    val accountId: String,
    val contentKey: String,
    val json: String,
)
