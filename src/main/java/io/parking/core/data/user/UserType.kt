/*
 * User.getUserType maps the stored type string onto these constants.
 */
package io.parking.core.data.user

/**
 * How a user signed up: by phone number or by email address.
 */
enum class UserType {
    PHONE,
    EMAIL
}
