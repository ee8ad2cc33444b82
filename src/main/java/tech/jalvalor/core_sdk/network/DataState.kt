package tech.jalvalor.core_sdk.network

import androidx.annotation.Keep

/** The result of a backend call: the response body, or an error message, or still loading. */
@Keep
open class DataState<T>(val data: T?, val error: String? = null, val loading: Boolean = false) {
    val message: String? get() = error

    class Success<T>(data: T) : DataState<T>(data)
    class Error<T>(message: String) : DataState<T>(null, message)
    class Loading<T> : DataState<T>(null, null, true)

    companion object
}
