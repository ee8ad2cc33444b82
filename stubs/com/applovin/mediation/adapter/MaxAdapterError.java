/* Stand-in for AppLovin MAX's MaxAdapterError: an adapter's error code and message. */
package com.applovin.mediation.adapter;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxAdWaterfallInfo;

public class MaxAdapterError implements MaxError {
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-5209, "Internal error");

    private final int code;
    private final String message;

    public MaxAdapterError(int code) {
        this(code, "");
    }

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override public int getCode() { return code; }
    @Override public String getMessage() { return message; }
    @Override public MaxAdWaterfallInfo getWaterfall() { return null; }

    @Override
    public String toString() { return "MaxAdapterError{code=" + code + ", message=\"" + message + "\"}"; }
}
