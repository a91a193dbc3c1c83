package com.mivizo.data.provider

/**
 * Stored row holding a JSON payload keyed by account and content key; Kotlin data class equality
 * compares all three fields.
 */
data class StoredDetail(
    val accountId: String,
    val contentKey: String,
    val json: String,
)
