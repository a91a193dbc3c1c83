/*
 * Pairs an account's id and label with its credentials and details.
 */
package com.mivizo.core

data class Account(val id: String, val label: String, val credentials: ProviderCredentials, val info: AccountInfo)
