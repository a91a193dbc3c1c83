/*
 * Room entity whose composite key alone records one content key per account.
 */
package com.mivizo.data.provider

import androidx.room.Entity

@Entity(tableName = "catalog_files", primaryKeys = ["accountId", "contentKey"])
data class StoredFavorite(
    val accountId: String,
    val contentKey: String,
)
