/* Stand-in for Chartboost's ShowError: why an ad did not show. */
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code {
        INTERNAL(0), NO_CACHED_AD(3), SESSION_NOT_STARTED(7);

        private final int errorCode;

        Code(int errorCode) { this.errorCode = errorCode; }

        public int getErrorCode() { return errorCode; }
    }

    private final Code code;

    public ShowError(Code code) {
        this.code = code;
    }

    public Code getCode() { return code; }

    @Override
    public String toString() { return "ShowError: " + code; }
}
