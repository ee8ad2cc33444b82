/* Stand-in for Chartboost's StartError. */
package com.chartboost.sdk.events;

public class StartError {
    public enum Code { INVALID_CREDENTIALS, NETWORK_FAILURE, SERVER_ERROR, INTERNAL }

    private final Code code;

    public StartError(Code code) {
        this.code = code;
    }

    public Code getCode() { return code; }

    @Override
    public String toString() { return "StartError: " + code; }
}
