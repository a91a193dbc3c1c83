package com.mivizo.data.provider

import androidx.room.ColumnInfo
import androidx.room.Entity

/** One provider category per account; the queries group rows by their kind under `contentKey`. */
@Entity(tableName = "catalog_categories", primaryKeys = ["accountId", "contentKey", "categoryId"])
data class StoredCategory(
    val accountId: String,
    @ColumnInfo(name = "contentKey") val kind: String,
    val categoryId: String,
    val name: String,
)
