/*
 * Persists app-wide settings in one Preferences DataStore. Each setting is exposed as a Flow that
 * falls back to a default when its key is absent, and suspend setters write through edit. Catalog
 * refresh times are kept per account as one encoded string, which CatalogRefresh turns into a map
 * keyed by content kind.
 */
package com.mivizo.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.mivizo.core.CatalogRefresh
import com.mivizo.core.ContentKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore for this file name, and every property below reads and writes
 * that same store.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(
    name = "sunset_preferences",
)

/**
 * Cross-account app settings: UI language, parental lock and PIN hash,
 * last active account and per-account catalog refresh times.
 */
class LocalSettings(private val context: Context) {

    private val languageKey = stringPreferencesKey("language")

    /** "es" (default) or "en". */
    val language: Flow<String> = context.settingsStore.data.map {
        it[languageKey] ?: "es"
    }

    suspend fun setLanguage(language: String) {
        // Any value other than "en" is stored as "es", so this setter only ever writes one of
        // those two.
        context.settingsStore.edit { it[languageKey] = if (language == "en") "en" else "es" }
    }

    private val parentalKey = booleanPreferencesKey("parental_lock")
    private val pinKey = stringPreferencesKey("parental_pin_hash")

    /** "Block adult-flagged VOD" — default ON. */
    val parentalLock: Flow<Boolean> = context.settingsStore.data.map {
        // When the key has never been written, the lock counts as on.
        it[parentalKey] ?: true
    }

    // Emits null until setPinHash has run. This class only stores the given hash and never
    // computes or compares it.
    val pinHash: Flow<String?> = context.settingsStore.data.map { it[pinKey] }

    suspend fun setParentalLock(enabled: Boolean) {
        context.settingsStore.edit { it[parentalKey] = enabled }
    }

    suspend fun setPinHash(hash: String) {
        context.settingsStore.edit { it[pinKey] = hash }
    }

    // Id of the account that was active last; null removes it.
    private val lastAccountKey = stringPreferencesKey("last_account_id")

    val lastAccountId: Flow<String?> = context.settingsStore.data.map { it[lastAccountKey] }

    suspend fun setLastAccountId(id: String?) {
        context.settingsStore.edit {
            // Passing null deletes the key, so lastAccountId then emits null rather than a stale
            // id.
            if (id == null) it.remove(lastAccountKey) else it[lastAccountKey] = id
        }
    }

    // Per-account timestamp (epoch millis) of the last catalog refresh, per content kind.
    private fun refreshedKey(accountId: String): Preferences.Key<String> =
        stringPreferencesKey("catalog_refreshed_$accountId")

    // Takes a single snapshot with first() instead of a live stream. The stored string, or null if
    // the key is missing, goes straight to CatalogRefresh.decode.
    suspend fun catalogRefreshed(accountId: String): Map<ContentKind, Long> =
        CatalogRefresh.decode(context.settingsStore.data.first()[refreshedKey(accountId)])

    suspend fun markCatalogRefreshed(accountId: String, kind: ContentKind, atMs: Long) {
        // Reading, merging and writing all happen inside one edit transaction, so times already
        // stored for other kinds are kept. A second mark for the same kind replaces its earlier
        // time, because map plus overwrites that key.
        context.settingsStore.edit {
            val key = refreshedKey(accountId)
            it[key] = CatalogRefresh.encode(
                CatalogRefresh.decode(it[key]) + (kind to atMs)
            )
        }
    }
}
