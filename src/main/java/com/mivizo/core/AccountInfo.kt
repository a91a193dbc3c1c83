/*
 * Account status and limits; every field except outputFormats is nullable.
 */
package com.mivizo.core

data class AccountInfo(
    val status: String?,
    val expiresAtSeconds: Long?,
    val maxConnections: Int?,
    val activeConnections: Int?,
    val outputFormats: List<String>,
    val serverTimezone: String?,
)
