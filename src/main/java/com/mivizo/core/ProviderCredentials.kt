/*
 * Holds a provider login; toString prints none of the fields, including the password.
 */
package com.mivizo.core

class ProviderCredentials(
    val serverUrl: String,
    val username: String,
    val password: String,
) {
    override fun toString(): String = "ProviderCredentials([REDACTED])"
}
