/*
 * Fetches one content kind's categories from the API with the account's credentials.
 */
package com.mivizo.data.provider

import com.mivizo.core.Account
import com.mivizo.core.Category
import com.mivizo.core.ContentKind

internal suspend fun SunsetRepository.fetchCategories(account: Account, kind: ContentKind): List<Category> =
    api.categories(account.credentials, kind)
