/*
 * Keeps one provider account's catalogue, details, favourites and watch progress in a local Room
 * database, and fills it from the api client, falling back to saved data when the server is
 * unreachable. Account records live in the credential store and are only rewritten under
 * accountsLock. A catalogue refresh stages incoming rows as state 1 entries, commits them kind by
 * kind, and publishes each merged snapshot through a callback. The memo pair caches the snapshot
 * for one account; readers compare its account id before use. Demo methods build a fixed two-item
 * catalogue without touching storage.
 */
package com.mivizo.data.provider

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import com.google.gson.Gson
import com.mivizo.core.Account
import com.mivizo.core.CatalogItem
import com.mivizo.core.CatalogRefresh
import com.mivizo.core.CatalogSnapshot
import com.mivizo.core.Category
import com.mivizo.core.ContentDetails
import com.mivizo.core.ContentKind
import com.mivizo.core.EpgEntry
import com.mivizo.core.PlaybackRequest
import com.mivizo.core.Progress
import com.mivizo.core.ProgressIndex
import com.mivizo.core.ProviderFailure
import com.mivizo.core.SeriesProgress
import com.mivizo.core.WatchProgress
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Every public suspend call below switches to Dispatchers.IO.
class SunsetRepository(context: Context, internal val presetServerUrl: String) {

    /**
     * The application context outlives any single screen, so the lazily built database and the
     * credential store hold no shorter-lived context.
     */
    private val app = context.applicationContext

    // Room opens or upgrades the versioned database through the listed migrations.
    private val database: CatalogDatabase by lazy {
        // Built on the first dao access, not at construction. The file sits in noBackupFilesDir,
        // which Android excludes from automatic backup, and an older database is upgraded by the
        // two listed migrations in order.
        Room.databaseBuilder(
            app,
            CatalogDatabase::class.java,
            File(app.noBackupFilesDir, "sunset-catalog-v1.db").absolutePath,
        )
            .addMigrations(CatalogDatabase.MIGRATION_1_2, CatalogDatabase.MIGRATION_2_3)
            .build()
    }

    internal val credentials = CredentialStore(app)
    internal val api = XtreamApi()
    private val gson = Gson()

    // Guards the stored accounts list, which is read and rewritten as a whole.
    internal val accountsLock = Mutex()

    // Serialises the read-compare-write in toggleFavorite.
    private val favoriteLock = Mutex()

    // Serialises catalogue refreshes.
    private val catalogLock = Mutex()

    // The Room DAO behind every local read and write.
    internal val dao: CatalogDao get() = database.catalog()

    /**
     * Account id paired with the snapshot last loaded or published for it; only one account is
     * remembered at a time. Volatile so a write on one IO thread is seen by a reader on another.
     */
    @Volatile
    private var memo: Pair<String, CatalogSnapshot>? = null

    // True when the last catalog() call returned the saved catalogue because the server was
    // unreachable.
    @Volatile
    var lastCatalogFromCache: Boolean = false
        /**
         * Only catalog() sets it: true after the Unreachable fallback, false after a successful
         * refresh. Any other failure leaves the previous value.
         */
        private set

    // The login itself is LoginAction's authenticate.
    suspend fun login(label: String, username: String, password: String, serverUrl: String): Account =
        withContext(Dispatchers.IO) {
            val account = authenticate(username, password, serverUrl, label)
            accountsLock.withLock {
                // Any saved account with the same id is dropped before appending, so logging in
                // again replaces that record and moves it to the end instead of duplicating it.
                // Read and write share one lock, so two logins cannot lose each other's entry.
                credentials.write(credentials.read().filterNot { it.id == account.id } + account)
            }
            account
        }

    suspend fun savedAccounts(): List<Account> = withContext(Dispatchers.IO) {
        accountsLock.withLock { credentials.read() }
    }

    /**
     * A non-empty result also becomes the memo, so a later catalog() merges fresh kinds into it
     * instead of rereading storage.
     */
    suspend fun cachedCatalog(account: Account): CatalogSnapshot? = withContext(Dispatchers.IO) {
        // An empty saved catalogue counts as none.
        readCatalogCache(account)
            .takeIf { it.items.isNotEmpty() }
            ?.also { memo = account.id to it }
    }

    // Reads one account's saved catalogue, first moving any legacy rows into the entry table.
    // Categories whose kind is no longer known are skipped.
    private suspend fun readCatalogCache(account: Account): CatalogSnapshot {
        // Runs on every read; with no legacy rows its transaction returns at once.
        convertLegacyCache(account)

        // Entries whose toItem yields null are left out rather than failing the read.
        val items = dao.entries(account.id).mapNotNull { it.toItem() }
        val categories = dao.categories(account.id).mapNotNull { stored ->
            val kind = try {
                // valueOf throws for a name with no matching constant, which is how an unknown
                // kind becomes null.
                ContentKind.valueOf(stored.kind)
            } catch (e: Exception) {
                null
            }
            kind?.let { Category(stored.categoryId, stored.name, it) }
        }
        return CatalogSnapshot(categories, items)
    }

    // Moves the legacy item rows into the entry table in chunks of 500, then clears them.
    // Rows that cannot be parsed are dropped.
    private suspend fun convertLegacyCache(account: Account) {
        // One transaction covers the whole move, so if anything throws, Room rolls it back and
        // legacy rows are never cleared while their converted entries are missing.
        database.withTransaction {
            val legacyItems = dao.items(account.id)
            if (legacyItems.isEmpty()) return@withTransaction

            for (chunk in legacyItems.chunked(500)) {
                val converted = chunk.mapNotNull { legacy ->
                    try {
                        val parsed = gson.fromJson(legacy.json, CatalogItem::class.java)
                        // Parsed items are sanitised against the account credentials and written
                        // in state 0, not the state 1 used for refresh staging.
                        MetadataSanitizer.item(parsed, account.credentials).toEntry(account.id, 0)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        null
                    }
                }
                dao.putConvertedEntries(converted)
            }

            // Runs only after every chunk is written; 1,200 legacy rows give chunks of 500, 500
            // and 200, then one clear.
            dao.clearItems(account.id)
        }
    }

    suspend fun removeAccount(id: String) {
        withContext(Dispatchers.IO) {
            accountsLock.withLock { credentials.write(credentials.read().filterNot { it.id == id }) }
            // Only a memo belonging to the removed account is dropped; another account's memo
            // stays.
            if (memo?.first == id) memo = null
            // The account's stored data is cleared in one transaction, so it goes together or not
            // at all.
            database.withTransaction { clearAccountData(this@SunsetRepository, id) }
        }
    }

    suspend fun catalog(
        account: Account,
        kinds: Collection<ContentKind>,
        onPublished: suspend (ContentKind, CatalogSnapshot?) -> Unit,
    ): CatalogSnapshot = withContext(Dispatchers.IO) {
        // Held for the whole refresh, including every onPublished call. kotlinx Mutex is not
        // reentrant, so onPublished must not call catalog() again or it waits forever.
        catalogLock.withLock {
            // The snapshot last published for this account, if any.
            fun knownSnapshot(): CatalogSnapshot? =
                memo?.takeIf { it.first == account.id }?.second

            // The outer try exists for the finally below, which must also run when the fallback
            // rethrows or any other failure escapes.
            try {
                try {
                    // Entries in state 1 belong to a refresh that has not been committed yet.
                    dao.clearEntries(account.id, 1)

                    // Saved details whose item still carries the key they were stored under.
                    val knownDetails = dao.allDetails(account.id)
                        .mapNotNull { stored ->
                            try {
                                // Entries that fail to parse, or whose item key differs from the
                                // key they were stored under, are dropped; the rest become a
                                // lookup by key.
                                gson.fromJson(stored.json, ContentDetails::class.java).item
                                    .takeIf { it.key == stored.contentKey }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        .associateBy { it.key }

                    // Kinds are refreshed in CatalogRefresh.ORDER, whatever order the caller
                    // passed; a requested kind absent from ORDER is not refreshed.
                    for (kind in CatalogRefresh.ORDER.filter { it in kinds }) {
                        // Categories are fetched before the stream. NotFound becomes an empty
                        // list; any other failure ends the refresh.
                        val categories = optional { api.categories(account.credentials, kind) }
                        try {
                            // Each streamed batch goes straight to staging as state 1 rows. Where
                            // saved details exist for the same key, their item is stored in place
                            // of the streamed one.
                            api.catalogStream(account.credentials, kind) { batch ->
                                dao.putEntries(
                                    batch.map { item -> (knownDetails[item.key] ?: item).toEntry(account.id, 1) },
                                )
                            }
                        } catch (notFound: ProviderFailure.NotFound) {
                            // A kind the provider lacks is treated like one that sent nothing.
                        }

                        // Counts only this kind's staged rows. Example: a provider answering
                        // NotFound for a kind stages nothing, so that kind's saved rows stay and
                        // onPublished receives null.
                        if (dao.entryCount(account.id, 1, kind.name) == 0) {
                            // Nothing arrived for this kind: what was stored stays, and the kind is
                            // reported as done.
                            onPublished(kind, null)
                            continue
                        }

                        database.withTransaction {
                            // refreshCatalog runs in one transaction, so if it throws, none of its
                            // writes for this kind remain.
                            refreshCatalog(account, kind, categories)
                        }

                        val before = knownSnapshot()
                        // With a memo, only this kind's categories and items are swapped for the
                        // freshly stored ones, and other kinds keep their published values.
                        // Without one, the full saved catalogue is read once, and later kinds then
                        // take the cheaper merge.
                        val current = if (before != null) {
                            CatalogSnapshot(
                                before.categories.filter { it.kind != kind } + categories,
                                before.items.filter { it.kind != kind } +
                                    dao.entries(account.id, kind.name).mapNotNull { it.toItem() },
                            )
                        } else {
                            readCatalogCache(account)
                        }
                        memo = account.id to current
                        // Callers receive each kind as soon as it is committed, before later kinds
                        // are fetched.
                        onPublished(kind, current)
                    }

                    // The memo wins. With no memo, for example when every kind sent nothing and
                    // none was cached, an empty saved catalogue is reported as an invalid
                    // response.
                    val snapshot = knownSnapshot()
                        ?: readCatalogCache(account).takeIf { it.items.isNotEmpty() }
                        ?: throw ProviderFailure.InvalidResponse()
                    lastCatalogFromCache = false
                    snapshot
                } catch (cancelled: CancellationException) {
                    // Rethrown ahead of the Unreachable handler, so a cancelled caller never
                    // receives fallback data.
                    throw cancelled
                } catch (failure: ProviderFailure.Unreachable) {
                    // Falls back to the last saved catalogue so an unreachable server does not leave
                    // the library blank.
                    val cached = knownSnapshot() ?: readCatalogCache(account)
                    // With nothing saved there is nothing to fall back on, so the original
                    // Unreachable propagates. Kinds published before the failure remain in the
                    // memo.
                    if (cached.items.isEmpty()) throw failure
                    lastCatalogFromCache = true
                    cached
                }
            } finally {
                // NonCancellable lets this cleanup finish even after cancellation, so staged rows
                // never outlive the call, whether it succeeded, fell back or failed.
                withContext(NonCancellable) { dao.clearEntries(account.id, 1) }
            }
        }
    }

    // A section the provider does not have reads as empty.
    private suspend fun optional(block: suspend () -> List<Category>): List<Category> =
        try {
            // Only NotFound is absorbed; Unreachable and every other failure reach catalog().
            block()
        } catch (notFound: ProviderFailure.NotFound) {
            emptyList()
        }

    suspend fun details(account: Account, item: CatalogItem): ContentDetails =
        withContext(Dispatchers.IO) {
            try {
                // The fetched details are saved as JSON under the item's key, the same rows the
                // Unreachable branch and catalog()'s knownDetails read back.
                val details = api.details(account.credentials, item)
                val json = gson.toJson(details)
                dao.putDetail(
                    StoredDetail(
                        accountId = account.id,
                        contentKey = item.key,
                        id = item.id,
                        json = json,
                    ),
                )
                // Series details are kept apart too; the progress index reads their episodes.
                if (item.kind == ContentKind.SERIES) dao.putSeriesDetails(StoredSeriesDetails(account.id, item.key, json))
                // The saved catalogue entry is rewritten from the details' item in state 0, so
                // later cache reads show the updated item.
                dao.updateEntry(details.item.toEntry(account.id, 0))
                // The memo is patched only when it belongs to this account, and the item is
                // matched by kind and id, not by key. An item absent from the snapshot leaves the
                // memo unchanged.
                memo?.takeIf { it.first == account.id }?.second?.let { snapshot ->
                    val refreshedIndex = snapshot.items.indexOfFirst {
                        it.kind == details.item.kind && it.id == details.item.id
                    }
                    if (refreshedIndex >= 0) {
                        val refreshed = snapshot.items.toMutableList()
                        refreshed[refreshedIndex] = details.item
                        memo = account.id to snapshot.copy(items = refreshed)
                    }
                }
                details
            } catch (failure: ProviderFailure.Unreachable) {
                // When the server cannot be reached, the details saved last time are used instead.
                val cached = dao.details(account.id, item.key).firstOrNull()?.json ?: throw failure
                try {
                    // Saved details are sanitised again, then written back in that form before
                    // being returned. Series details are not rewritten on this path.
                    val restored = MetadataSanitizer.details(
                        gson.fromJson(cached, ContentDetails::class.java),
                        account.credentials,
                    )
                    dao.putDetail(
                        StoredDetail(
                            accountId = account.id,
                            contentKey = item.key,
                            id = item.id,
                            json = gson.toJson(restored),
                        ),
                    )
                    restored
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    // A parse or sanitise failure surfaces as the original Unreachable rather than
                    // as the parsing error.
                    throw failure
                }
            }
        }

    // A channel without a guide yields an empty list.
    suspend fun epg(account: Account, item: CatalogItem): List<EpgEntry> =
        withContext(Dispatchers.IO) {
            try {
                // Only NotFound becomes an empty guide; Unreachable still propagates.
                api.epg(account.credentials, item)
            } catch (notFound: ProviderFailure.NotFound) {
                emptyList()
            }
        }

    suspend fun playback(account: Account, item: CatalogItem, startPositionMs: Long): PlaybackRequest =
        withContext(Dispatchers.IO) { buildPlaybackRequest(account, item, startPositionMs) }

    suspend fun favorites(accountId: String): Set<String> = withContext(Dispatchers.IO) {
        dao.favorites(accountId).map { it.contentKey }.toSet()
    }

    suspend fun toggleFavorite(accountId: String, key: String) {
        withContext(Dispatchers.IO) {
            // The lock makes check and write one step for calls through this repository, so two
            // quick toggles leave the favourite where it started.
            favoriteLock.withLock {
                if (dao.favorites(accountId).any { it.contentKey == key }) dao.removeFavorite(accountId, key)
                else dao.putFavorite(StoredFavorite(accountId, key))
            }
        }
    }

    suspend fun progress(accountId: String): List<WatchProgress> = withContext(Dispatchers.IO) {
        dao.progress(accountId)
            .map { WatchProgress(it.contentKey, it.positionMs, it.durationMs, it.updatedAtMs) }
    }

    // Resume points of series episodes, grouped by the series they belong to. Saved series details
    // that cannot be read are skipped.
    suspend fun progressIndex(account: Account): ProgressIndex = withContext(Dispatchers.IO) {
        // If two rows share a content key, associate keeps the later one.
        val rows = dao.progress(account.id).associate {
            it.contentKey to WatchProgress(it.contentKey, it.positionMs, it.durationMs, it.updatedAtMs)
        }
        // No resume points means no saved series details need reading.
        if (rows.isEmpty()) return@withContext ProgressIndex()

        val episodes = mutableListOf<CatalogItem>()
        val cards = mutableMapOf<String, SeriesProgress>()
        val episodeSeries = mutableMapOf<String, String>()
        dao.seriesDetails(account.id).forEach { stored ->
            try {
                val details = MetadataSanitizer.details(
                    gson.fromJson(stored.json, ContentDetails::class.java),
                    account.credentials,
                )
                // Only episodes with a resume point are listed, but seriesProgress still receives
                // every episode of the series.
                val withProgress = details.episodes.filter { rows.containsKey(it.item.key) }
                if (withProgress.isNotEmpty()) {
                    withProgress.forEach { episode ->
                        episodes += episode.item
                        // An episode found in two saved series maps to the series read last.
                        episodeSeries[episode.item.key] = stored.contentKey
                    }
                    // When seriesProgress yields null the series gets no card, though its episodes
                    // with progress are still listed.
                    Progress.seriesProgress(stored.contentKey, details.item, details.episodes, rows)
                        ?.let { cards[stored.contentKey] = it }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Unreadable saved details contribute nothing.
            }
        }
        // distinctBy keeps the first occurrence, so an episode listed by several saved series
        // appears once.
        ProgressIndex(
            episodes.distinctBy(CatalogItem::key),
            cards,
            episodeSeries,
        )
    }

    suspend fun saveProgress(accountId: String, progress: WatchProgress) {
        // Negative position and duration are stored as 0, e.g. -500 becomes 0; updatedAtMs is
        // stored as given.
        withContext(Dispatchers.IO) {
            // Each update writes only its own row.
            dao.putProgress(
                StoredProgress(
                    accountId,
                    progress.key,
                    progress.positionMs.coerceAtLeast(0L),
                    progress.durationMs.coerceAtLeast(0L),
                    progress.updatedAtMs,
                ),
            )
        }
    }

    // Removes every resume point of the account.
    suspend fun clearProgress(accountId: String) {
        withContext(Dispatchers.IO) { dao.clearProgress(accountId) }
    }

    // Demo mode plays public open-movie samples.
    fun demoCatalog(): CatalogSnapshot {
        // Built fresh on every call, without storage, network or an account.
        val items = listOf(
            CatalogItem(
                id = "demo-bbb",
                title = "Big Buck Bunny",
                kind = ContentKind.MOVIE,
                categoryId = "demo",
                imageUrl = "https://storage.googleapis.com/cpe-sample-media/content/big_buck_bunny/images/screenshot1.png",
                backdropUrl = "https://storage.googleapis.com/cpe-sample-media/content/big_buck_bunny/images/screenshot1.png",
                year = "2008",
                genre = "Blender Foundation · Open Movie · CC BY 3.0",
                durationSeconds = 596L,
                demoUri = "https://storage.googleapis.com/cpe-sample-media/content/big_buck_bunny/prog/big_buck_bunny_prog.mp4",
            ),
            CatalogItem(
                id = "demo-sintel",
                title = "Sintel",
                kind = ContentKind.MOVIE,
                categoryId = "demo",
                imageUrl = "https://storage.googleapis.com/cpe-sample-media/content/sintel/images/screenshot7.png",
                backdropUrl = "https://storage.googleapis.com/cpe-sample-media/content/sintel/images/screenshot7.png",
                year = "2010",
                genre = "Blender Foundation · Open Movie · CC BY 3.0",
                durationSeconds = 888L,
                demoUri = "https://storage.googleapis.com/cpe-sample-media/content/sintel/prog/sintel_prog.mp4",
            ),
        )
        return CatalogSnapshot(
            categories = listOf(Category("demo", "Blender Open Movies", ContentKind.MOVIE)),
            items = items,
            isDemo = true,
        )
    }

    @Throws(ProviderFailure.NotFound::class)
    fun demoPlayback(item: CatalogItem, startPositionMs: Long): PlaybackRequest {
        // Matched by key against the demo items only, so any item outside the demo catalogue
        // throws NotFound.
        val demo = demoCatalog().items.firstOrNull { it.key == item.key } ?: throw ProviderFailure.NotFound()
        // A demo item without demoUri also throws NotFound; a negative start position is clamped
        // to 0.
        return PlaybackRequest(
            demo.key,
            demo.title,
            demo.demoUri ?: throw ProviderFailure.NotFound(),
            demo.kind,
            startPositionMs.coerceAtLeast(0L),
            true,
        )
    }

}
