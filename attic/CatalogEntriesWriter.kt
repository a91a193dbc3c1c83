/*
 * Merges a batch of catalog items with known details and stores them as entries for the account.
 */
package com.mivizo.data.provider

import com.mivizo.core.Account
import com.mivizo.core.CatalogItem

internal suspend fun SunsetRepository.writeCatalogEntries(batch: List<CatalogItem>, knownDetails: Map<String, CatalogItem>, account: Account) {
    // The merge also receives the account's credentials.
    val merged = ConfirmedMetadata.merge(batch, knownDetails, account.credentials)
    val entries = merged.map { it.toEntry(account.id, 1) }
    dao.putEntries(entries)
}
