/*
 * Holds one guide entry; description, start and end seconds may be null.
 */
package com.mivizo.core

data class EpgEntry(
    val title: String,
    val description: String?,
    val startSeconds: Long?,
    val endSeconds: Long?,
)
