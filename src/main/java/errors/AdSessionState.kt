/*
 * Shared AdError values with fixed codes. Each getter alias returns the very object it names;
 * NO_DATA and EMPTY_RESPONSE, for example, are one error with code 3. AdErrors reuses these values
 * and adds only code 6.
 */
package errors

import tech.jalvalor.cracklertbsdk.AdError

/** Load errors of the RTB SDK's ads. */
object AdSessionState {
    val SESSION_NOT_STARTED = AdError(-1, "SDK is not initialized")
    val invalidAdUnit = AdError(2, "Invalid Ad Unit")
    val invalidAdUnitError get() = invalidAdUnit
    val INVALID_PLACEMENT_ID_ERROR get() = invalidAdUnit
    val EMPTY_RESPONSE = AdError(3, "No Fill")
    val NO_DATA get() = EMPTY_RESPONSE
    val INVALID_RESPONSE = AdError(4, "Invalid Response")
    val PARSE_ERROR get() = INVALID_RESPONSE
    val SESSION_DATA_ERROR = AdError(5, "Internal Error")
}

/** Errors of the RTB SDK's banner views. */
object AdErrors {
    val SDK_NOT_INITIALIZED get() = AdSessionState.SESSION_NOT_STARTED
    val INVALID_AD_UNIT get() = AdSessionState.invalidAdUnit
    val NO_AD_SIZES = AdError(6, "No Ad Sizes")
}
