/* Stand-in for Amazon Publisher Services' AdError: why a bid request failed. */
package com.amazon.device.ads;

public final class AdError {
    public enum ErrorCode { NO_ERROR, NETWORK_ERROR, NETWORK_TIMEOUT, NO_FILL, INTERNAL_ERROR, REQUEST_ERROR }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() { return message; }

    @Override
    public String toString() { return "AdError{code=" + code + ", message='" + message + "'}"; }
}
