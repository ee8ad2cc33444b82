/* Stand-in for BidMachine's RewardedRequest. */
package io.bidmachine.rewarded;

import io.bidmachine.AdRequest;

public class RewardedRequest extends AdRequest {
    private RewardedRequest(Builder builder) {
        super(builder);
    }

    public static class Builder extends AdRequest.Builder<Builder, RewardedRequest> {
        @Override
        public RewardedRequest build() { return new RewardedRequest(this); }
    }
}
