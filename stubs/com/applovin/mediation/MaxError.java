/* Stand-in for AppLovin MAX's MaxError: code, message and the waterfall of a failed load or show. */
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();
    MaxAdWaterfallInfo getWaterfall();
}
