/*
 * Maps a Retrofit answer or a thrown failure to one of three subclasses, which callers tell apart
 * with instanceof or when.
 */
package io.parking.core.data.api

import retrofit2.Response

/**
 * The outcome of one server call: a body, no body, or an error with the server's message and HTTP
 * status (0 when no answer came).
 */
sealed class ApiResponse<T> {
    companion object {
        /**
         * A failure without a message becomes "unknown error" with code 0.
         */
        fun <T> create(error: Throwable): ApiErrorResponse<T> =
            ApiErrorResponse(error.message ?: "unknown error", 0)

        fun <T> create(response: Response<T>): ApiResponse<T> {
            return if (response.isSuccessful) {
                val body = response.body()
                // A 2xx answer with a null body, or a 204, is empty; a Void body is always null.
                if (body == null || response.code() == 204) ApiEmptyResponse() else ApiSuccessResponse(body)
            } else {
                ApiErrorResponse(errorMessage(response), response.code())
            }
        }

        /**
         * The server answers errors as `{"message": "..."}`; any other body is taken as it is.
         */
        private fun errorMessage(response: Response<*>): String {
            // An error body can be read only once.
            val text = response.errorBody()?.string()
            if (text.isNullOrEmpty()) return response.message()
            // {"message":"Zone closed"} gives "Zone closed". Plain text, which Gson cannot read as
            // an object, gives the whole text, and so does JSON without a message field.
            return runCatching { ApiGson.gson.fromJson(text, ErrorBody::class.java)?.message }.getOrNull() ?: text
        }
    }

    private class ErrorBody(val message: String?)
}

class ApiEmptyResponse<T> : ApiResponse<T>()

data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

data class ApiErrorResponse<T>(val errorMessage: String, val code: Int) : ApiResponse<T>()
