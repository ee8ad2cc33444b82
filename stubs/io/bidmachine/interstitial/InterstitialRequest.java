/* Stand-in for BidMachine's InterstitialRequest. */
package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;

public class InterstitialRequest extends AdRequest {
    private InterstitialRequest(Builder builder) {
        super(builder);
    }

    public static class Builder extends AdRequest.Builder<Builder, InterstitialRequest> {
        @Override
        public InterstitialRequest build() { return new InterstitialRequest(this); }
    }
}
