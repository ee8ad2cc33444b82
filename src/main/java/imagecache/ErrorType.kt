package imagecache

/** The kinds of SDK errors reported to the ad service. */
enum class ErrorType {
    HYPRErrorTypeSDKInternalError,
    HYPRErrorTypeNetwork,
}
