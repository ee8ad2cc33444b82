/* Stand-in for Chartboost's InterstitialCallback. */
package com.chartboost.sdk.callbacks;

public interface InterstitialCallback extends DismissibleAdCallback {
}
