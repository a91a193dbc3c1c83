package com.mivizo.data.provider

/**
 * Deletes every stored row for one account; all calls share the same accountId, so other
 * accounts are left untouched.
 */
internal suspend fun clearAccountData(repository: SunsetRepository, accountId: String) {
    repository.dao.clearItems(accountId)
    // Both entry groups, 0 and 1, are cleared; skipping either leaves stale rows for this
    // account.
    repository.dao.clearEntries(accountId, 0)
    repository.dao.clearEntries(accountId, 1)
    repository.dao.clearCategories(accountId)
    repository.dao.clearDetails(accountId)
    repository.dao.clearSeriesDetails(accountId)
    repository.dao.clearFavorites(accountId)
    repository.dao.clearProgress(accountId)
}
