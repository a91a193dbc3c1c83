package com.mivizo.data.provider

import androidx.room.Entity

/**
 * Legacy row holding a JSON string per account and content key, shaped like StoredDetail; the
 * cache read converts these into entries.
 */
@Entity(tableName = "catalog_items_import", primaryKeys = ["accountId", "contentKey"])
data class StoredItem(
    val accountId: String,
    val contentKey: String,
    val json: String,
)
