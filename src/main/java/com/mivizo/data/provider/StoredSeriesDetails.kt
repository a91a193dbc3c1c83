package com.mivizo.data.provider

import androidx.room.Entity

/** Saved series details (episodes included) as JSON, read back to build the progress index. */
@Entity(tableName = "catalog_series_details", primaryKeys = ["accountId", "contentKey"])
data class StoredSeriesDetails(
    val accountId: String,
    val contentKey: String,
    val json: String,
)
