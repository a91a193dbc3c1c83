/*
 * Replaces an account's stored catalog for one content kind by clearing items, entries and
 * categories, publishing entries, storing the given categories and pruning that kind's details.
 */
package com.mivizo.data.provider

import com.mivizo.core.Account
import com.mivizo.core.Category
import com.mivizo.core.ContentKind

internal suspend fun SunsetRepository.refreshCatalog(account: Account, kind: ContentKind, categories: List<Category>) {
    dao.clearItems(account.id)
    dao.clearEntries(account.id, staging = 0, kind = kind.name)
    dao.clearCategories(account.id, kind.name)
    dao.publishEntries(account.id, kind.name)
    // Categories are stored in chunks of at most 250 rows; an empty list stores nothing.
    categories.chunked(250).forEach { rows ->
        dao.putCategories(rows.map { StoredCategory(account.id, it.kind.name, it.id, it.name) })
    }
    // Drop stored details whose key starts with this kind's prefix
    dao.pruneDetails(account.id, "${kind.name}:%")
}
