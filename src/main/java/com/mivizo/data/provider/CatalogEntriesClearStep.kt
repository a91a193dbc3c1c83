package com.mivizo.data.provider

import com.mivizo.core.Account

internal suspend fun SunsetRepository.clearStagedEntries(account: Account) {
    try {
        // Failures are swallowed, so clearing staged entries never aborts the caller.
        dao.clearEntries(account.id, staging = 1)
    } catch (_: Exception) {
    }
}
