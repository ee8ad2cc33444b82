package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** The errors the SDK itself reports to listeners. */
@Keep
object AdErrors {
    val noFill = AdsError(204, "No Fill")
    val internalError = AdsError(-1, "Internal Error")
    val frequencyCappingReached = AdsError(429, "Frequency capping reached")
    val adNotExist = AdsError(404, "Ad does not exist")
}
