/*
 * Room entity mapping one catalog entry row and its metadata; nullable properties become nullable
 * columns.
 */
package com.mivizo.data.provider

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per account, content key and staging value; the index covers
 * queries on accountId plus staging.
 */
@Entity(
    tableName = "catalog_entries",
    primaryKeys = ["accountId", "contentKey", "staging"],
    indices = [Index("accountId", "staging")],
)
data class StoredEntry(
    val accountId: String,
    val contentKey: String,
    val staging: Int,
    val id: String,
    val title: String,
    val kind: String,
    val categoryId: String,
    val imageUrl: String?,
    val backdropUrl: String?,
    val extension: String,
    val addedSeconds: Long?,
    val year: String?,
    val plot: String?,
    val cast: String,
    val genre: String?,
    val durationSeconds: Long?,
    val tmdbId: String?,
    val trailerUrl: String?,
    val aliases: String,
    val rating: Double?,
)
