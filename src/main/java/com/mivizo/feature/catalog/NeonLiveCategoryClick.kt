package com.mivizo.feature.catalog

import com.mivizo.core.Category

/**
 * Builds a click handler that selects this category's id.
 */
@Suppress("FunctionName")
private fun NeonLiveCategoryClick(
    actions: SunsetActions,
    c: Category,
): () -> Unit = { actions.onCategory(c.id) }
