/*
 * Maps the user's type string to a UserType, with null for unknown strings.
 */
package io.parking.core.data.user

fun User.getUserType(): UserType? = when (type) {
    "phone" -> UserType.PHONE
    "email" -> UserType.EMAIL
    else -> null
}
