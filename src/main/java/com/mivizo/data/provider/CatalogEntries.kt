/*
 * Converts between CatalogItem and the flat StoredEntry row. The cast and aliases lists are joined
 * into one text column with a unit-separator character and split back on read.
 */
package com.mivizo.data.provider

import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind

fun CatalogItem.toEntry(accountId: String, staging: Int) = StoredEntry(
    accountId,
    key,
    staging,
    id,
    title,
    kind.name,
    categoryId,
    imageUrl,
    backdropUrl,
    extension,
    addedSeconds,
    year,
    plot,
    cast.joinToString(SEPARATOR.toString()),
    genre,
    durationSeconds,
    tmdbId,
    trailerUrl,
    aliases.joinToString(SEPARATOR.toString()),
    rating,
)

/**
 * Returns null when the stored kind names no ContentKind value, so such rows drop out instead of
 * failing.
 */
fun StoredEntry.toItem(): CatalogItem? { return CatalogItem(
    id,
    title,
    ContentKind.entries.firstOrNull { kind == it.name } ?: return null,
    categoryId,
    imageUrl,
    backdropUrl,
    extension,
    addedSeconds,
    year,
    plot,
    cast.unjoin(),
    genre,
    durationSeconds,
    tmdbId,
    trailerUrl,
    aliases.unjoin(),
    rating = rating,
) }

/**
 * Empty segments are dropped, so "" gives [] and "a␟␟b" gives [a, b].
 */
fun String.unjoin() = if (isEmpty()) emptyList() else split(SEPARATOR).filter { it.isNotEmpty() }

// Unit separator used to store list columns as a single text value.
private const val SEPARATOR = '\u001F'
