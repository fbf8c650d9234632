/*
 * Lists the sign-in modes, which UserPreferences parses by name from a resource.
 */
package io.parking.core.ui.login.email

/** How the operator lets its users sign in. */
enum class OperatorLoginMode {
    EMAIL,
    PHONE,
    BOTH
}
