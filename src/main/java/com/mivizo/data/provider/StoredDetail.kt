package com.mivizo.data.provider

import androidx.room.Entity

/**
 * Stored row holding a JSON payload keyed by account and content key; [id] is the item id the
 * queries join on. Kotlin data class equality compares all four fields.
 */
@Entity(tableName = "catalog_details", primaryKeys = ["accountId", "contentKey"])
data class StoredDetail(
    val accountId: String,
    val contentKey: String,
    val id: String,
    val json: String,
)
