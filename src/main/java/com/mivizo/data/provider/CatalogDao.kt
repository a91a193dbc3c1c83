/*
 * Room queries for per-account catalog data: categories, entries, their details, series details,
 * favorites, watch progress and a legacy import table. Entry rows carry a staging flag, so a new
 * catalog can be gathered in staging=1 rows and swapped in by publishEntries. Meanwhile the
 * entries, details and allDetails reads keep returning only staging=0 rows. pruneDetails then
 * removes details that no live entry backs. Every query is scoped by accountId, and each clear
 * method empties one table for an account.
 */
package com.mivizo.data.provider

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CatalogDao {
    @Query("SELECT * FROM catalog_categories WHERE accountId=:account")
    suspend fun categories(account: String): List<StoredCategory>

    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCategories(values: List<StoredCategory>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putEntries(values: List<StoredEntry>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putConvertedEntries(values: List<StoredEntry>)

    /**
     * Loads one kind's live entries without their long text: plot and trailerUrl come back null,
     * and cast and aliases come back as empty strings, which unjoin turns into empty lists.
     */
    @Query(
        "SELECT accountId, contentKey, staging, id, title, kind, categoryId, imageUrl, backdropUrl, extension, addedSeconds, " +
            "year, null AS plot, '' AS `cast`, genre, durationSeconds, tmdbId, null AS trailerUrl, " +
            "'' AS aliases, rating FROM catalog_entries " +
            "WHERE accountId=:account AND kind=:kind AND staging=0",
    )
    suspend fun entries(account: String, kind: String): List<StoredEntry>

    /**
     * Same reduced column list, across every kind of the account.
     */
    @Query(
        "SELECT accountId, contentKey, staging, id, title, kind, categoryId, imageUrl, backdropUrl, extension, addedSeconds, " +
            "year, null AS plot, '' AS `cast`, genre, durationSeconds, tmdbId, null AS trailerUrl, " +
            "'' AS aliases, rating FROM catalog_entries " +
            "WHERE accountId=:account AND staging=0",
    )
    suspend fun entries(account: String): List<StoredEntry>

    @Query("SELECT * FROM catalog_items_import WHERE accountId=:account")
    suspend fun items(account: String): List<StoredItem>

    /**
     * The join returns a detail only while a live entry has the same account, content key and id.
     * Details of staged entries, or of an entry whose id changed, stay hidden.
     */
    @Query(
        "SELECT d.* FROM catalog_details d JOIN catalog_entries e " +
            "ON e.accountId=d.accountId AND e.contentKey=d.contentKey AND e.id=d.id " +
            "WHERE d.accountId=:account AND d.contentKey=:contentKey AND e.staging=0",
    )
    suspend fun details(account: String, contentKey: String): List<StoredDetail>

    @Query(
        "SELECT d.* FROM catalog_details d JOIN catalog_entries e " +
            "ON e.accountId=d.accountId AND e.contentKey=d.contentKey AND e.id=d.id " +
            "WHERE d.accountId=:account AND e.staging=0",
    )
    /**
     * Same live-entry filter as details, over all content keys of the account.
     */
    suspend fun allDetails(account: String): List<StoredDetail>

    /**
     * Keeps only details whose entry is live for this account and content keys matching the
     * [contentKey] pattern; details for staged or removed entries are deleted.
     */
    @Query("DELETE FROM catalog_details WHERE accountId=:account AND contentKey LIKE :contentKey AND (accountId,contentKey,id) NOT IN (SELECT accountId,contentKey,id FROM catalog_entries WHERE accountId=:account AND contentKey LIKE :contentKey AND staging=0)")
    suspend fun pruneDetails(account: String, contentKey: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDetail(value: StoredDetail)

    /**
     * Updates the row with the same primary key; if none exists nothing is written, unlike the
     * REPLACE inserts.
     */
    @Update
    suspend fun updateEntry(value: StoredEntry)

    @Query("SELECT * FROM catalog_files WHERE accountId=:account")
    suspend fun favorites(account: String): List<StoredFavorite>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putFavorite(value: StoredFavorite)

    @Query("DELETE FROM catalog_files WHERE accountId=:account AND contentKey=:contentKey")
    suspend fun removeFavorite(account: String, contentKey: String)

    @Query("SELECT * FROM catalog_progress WHERE accountId=:account")
    suspend fun progress(account: String): List<StoredProgress>

    /**
     * Saving again under the same primary key replaces the earlier position.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putProgress(value: StoredProgress)

    /**
     * Clears categories of one content key only; the overload below clears them all for the
     * account.
     */
    @Query("DELETE FROM catalog_categories WHERE accountId=:account AND contentKey=:contentKey")
    suspend fun clearCategories(account: String, contentKey: String)

    @Query("DELETE FROM catalog_categories WHERE accountId=:account")
    suspend fun clearCategories(account: String)

    /**
     * Argument order differs from the column order in the SQL: staging comes before kind.
     */
    @Query("SELECT COUNT(*) FROM catalog_entries WHERE accountId=:account AND kind=:kind AND staging=:staging")
    suspend fun entryCount(account: String, staging: Int, kind: String): Int

    /**
     * Deletes one side only, live (0) or staged (1), for one kind; the other side stays.
     */
    @Query("DELETE FROM catalog_entries WHERE accountId=:account AND kind=:kind AND staging=:staging")
    suspend fun clearEntries(account: String, staging: Int, kind: String)

    /**
     * Same deletion as above, for all kinds of the account.
     */
    @Query("DELETE FROM catalog_entries WHERE accountId=:account AND staging=:staging")
    suspend fun clearEntries(account: String, staging: Int)

    // Removes the account's legacy rows once they are converted.
    @Query("DELETE FROM catalog_items_import WHERE accountId=:account")
    suspend fun clearItems(account: String)

    // Moves staged rows into the live set, replacing the live rows they collide with.
    @Query("UPDATE OR REPLACE catalog_entries SET staging=0 WHERE accountId=:account AND kind=:kind AND staging=1")
    suspend fun publishEntries(account: String, kind: String)

    @Query("SELECT * FROM catalog_series_details WHERE accountId=:account")
    suspend fun seriesDetails(account: String): List<StoredSeriesDetails>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSeriesDetails(value: StoredSeriesDetails)

    /**
     * The clear methods are separate calls with no transaction here, so wiping an account takes
     * one call per table.
     */
    @Query("DELETE FROM catalog_series_details WHERE accountId=:account")
    suspend fun clearSeriesDetails(account: String)

    @Query("DELETE FROM catalog_details WHERE accountId=:account")
    suspend fun clearDetails(account: String)

    @Query("DELETE FROM catalog_files WHERE accountId=:account")
    suspend fun clearFavorites(account: String)

    @Query("DELETE FROM catalog_progress WHERE accountId=:account")
    suspend fun clearProgress(account: String)
}
