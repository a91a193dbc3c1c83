/*
 * Builds a click handler that selects the given category by its id.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.Category

@Suppress("FunctionName")
internal fun NeonLiveCategoryClick(
    actions: SunsetActions,
    c: Category,
): () -> Unit = { actions.onCategory(c.id) }
