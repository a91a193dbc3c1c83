/*
 * Typed provider errors: each subclass is an Exception with a fixed snake_case message, and the
 * sealed parent lets callers branch exhaustively with when.
 */
package com.mivizo.core

sealed class ProviderFailure(message: String) : Exception(message) {
    class InvalidServer : ProviderFailure("invalid_server")

    class Unauthorized : ProviderFailure("unauthorized")

    class LimitReached : ProviderFailure("limit_reached")

    class Expired : ProviderFailure("expired")

    class Unreachable : ProviderFailure("unreachable")

    class InvalidResponse : ProviderFailure("invalid_response")

    class NotFound : ProviderFailure("not_found")
}
