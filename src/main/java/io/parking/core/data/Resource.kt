/*
 * Made only through success, error and loading. As a data class, two resources with equal fields
 * compare equal, which NetworkBoundResource uses to skip repeated values.
 */
package io.parking.core.data

/**
 * A value together with its loading state. An error carries the server's message and, when the
 * server answered, its HTTP status in [error].
 */
data class Resource<out T>(
    val status: Status,
    val data: T?,
    val message: String? = null,
    val error: Error? = null
) {

    /**
     * The HTTP status, or 0 when no answer arrived.
     */
    data class Error(val code: Int)

    companion object {
        @JvmStatic
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)

        @JvmStatic
        fun <T> error(msg: String?, data: T?, error: Error? = null): Resource<T> =
            Resource(Status.ERROR, data, msg, error)

        @JvmStatic
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data)
    }
}
