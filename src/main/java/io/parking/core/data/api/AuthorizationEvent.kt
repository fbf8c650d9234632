/*
 * The only value, published by ApiClient on a 401 and by logout.
 */
package io.parking.core.data.api

/**
 * Raised when the server stops accepting the user's token (or the user signs out).
 */
enum class AuthorizationEvent {
    UNAUTHORIZED
}
