package com.mivizo.data.provider

/**
 * Deletes every stored row for one provider; all calls share the same providerId, so other
 * accounts are left untouched.
 */
internal suspend fun clearAccountData(repository: SunsetRepository, providerId: String) {
    repository.dao.clearItems(providerId)
    // Both entry groups, 0 and 1, are cleared; skipping either leaves stale rows for this
    // provider.
    repository.dao.clearEntries(providerId, 0)
    repository.dao.clearEntries(providerId, 1)
    repository.dao.clearCategories(providerId)
    repository.dao.clearDetails(providerId)
    repository.dao.clearSeriesDetails(providerId)
    repository.dao.clearFavorites(providerId)
    repository.dao.clearProgress(providerId)
}
