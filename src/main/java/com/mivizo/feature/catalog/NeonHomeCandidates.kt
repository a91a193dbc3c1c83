/*
 * Builds the home screen's candidate items on the Default dispatcher. It drops items whose
 * category name AdultContent marks as adult, then takes the general recommendations, or the top
 * ten premieres when those are empty.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.AdultContent
import com.mivizo.core.CatalogItem
import com.mivizo.core.Category

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun neonHomeCandidates(
    sourceCategories: List<Category>,
    sourceItems: List<CatalogItem>,
): List<CatalogItem> = withContext(Dispatchers.Default) {
    // Keys join kind and id with a colon, the same form the filter below builds from each item's
    // kind and categoryId; a repeated key keeps the last category.
    val names = sourceCategories.associateBy { "${it.kind}:${it.id}" }.mapValues { it.value.name }
    val adultFree = sourceItems.filter { AdultContent.isAdultCategory(names["${it.kind}:${it.categoryId}"].orEmpty()).not() }
    HomeRows.generalRecommendation(adultFree, sourceCategories).ifEmpty { HomeRows.topPremieres(adultFree, sourceCategories, 10) }
}
