/*
 * Each Resource factory sets exactly one of these three values.
 */
package io.parking.core.data

/**
 * The state of a [Resource]: still loading, loaded, or failed.
 */
enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
