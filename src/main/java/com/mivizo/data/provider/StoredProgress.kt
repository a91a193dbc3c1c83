/*
 * Room entity keeping one position, duration and update time in milliseconds per account and
 * content key.
 */
package com.mivizo.data.provider

import androidx.room.Entity

@Entity(tableName = "catalog_progress", primaryKeys = ["accountId", "contentKey"])
data class StoredProgress(
    val accountId: String,
    val contentKey: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long,
)
