/* Stand-in for Amazon Publisher Services' DTBAdCallback: the outcome of a bid request. */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
