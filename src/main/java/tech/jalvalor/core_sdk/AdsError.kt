package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** An ad error: a code and its message. */
@Keep
data class AdsError(val errorCode: Int, val errorMessage: String) {
    val code: Int get() = errorCode
    val message: String get() = errorMessage
    val description: String get() = errorMessage
}
