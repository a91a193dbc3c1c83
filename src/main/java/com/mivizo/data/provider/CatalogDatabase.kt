/*
 * Declares the Room database over seven catalog entity tables at schema version 3 and exposes
 * CatalogDao. Migration 1→2 adds catalog_items_import, keyed by account and content key. Migration
 * 2→3 creates catalog_entries with its staging column and index, then drops the import table.
 */
package com.mivizo.data.provider

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [StoredCategory::class, StoredEntry::class, StoredDetail::class, StoredSeriesDetails::class, StoredFavorite::class, StoredProgress::class, StoredItem::class],
    version = 3,
    exportSchema = true,
)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) = db.execSQL(
                "CREATE TABLE IF NOT EXISTS `catalog_items_import` " +
                    "(`accountId` TEXT NOT NULL, `contentKey` TEXT NOT NULL, `json` TEXT NOT NULL, " +
                    "PRIMARY KEY(`accountId`, `contentKey`))",
            )
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The primary key includes staging, so one content key can exist once live and
                // once staged per account. This is the collision that publishEntries resolves with
                // UPDATE OR REPLACE.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `catalog_entries` " +
                        "(`accountId` TEXT NOT NULL, `contentKey` TEXT NOT NULL, `staging` INTEGER NOT NULL, " +
                        "`id` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `categoryId` TEXT NOT NULL, " +
                        "`imageUrl` TEXT, `backdropUrl` TEXT, `extension` TEXT NOT NULL, `addedSeconds` INTEGER, " +
                        "`year` TEXT, `plot` TEXT, `cast` TEXT NOT NULL, `genre` TEXT, `durationSeconds` INTEGER, " +
                        "`tmdbId` TEXT, `trailerUrl` TEXT, `aliases` TEXT NOT NULL, `rating` REAL, " +
                        "PRIMARY KEY(`accountId`, `contentKey`, `staging`))",
                )
                // Serves the accountId and staging filters used by the entry queries.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_entries_accountId_staging` ON `catalog_entries` (`accountId`, `staging`)")
                db.execSQL("DROP TABLE IF EXISTS `catalog_items_import`")
            }
        }
    }
}
