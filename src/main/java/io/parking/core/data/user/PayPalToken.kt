/*
 * Holds a PayPal token string from the service, which may be null.
 */
package io.parking.core.data.user

data class PayPalToken(var token: String?)
