/* Stand-in for BidMachine's AdRequest: floors and custom params of one request, and its mediation result. */
package io.bidmachine;

public abstract class AdRequest {
    private final PriceFloorParams priceFloorParams;
    private final CustomParams customParams;
    private String mediationResult;

    protected AdRequest(Builder<?, ?> builder) {
        this.priceFloorParams = builder.priceFloorParams;
        this.customParams = builder.customParams;
    }

    double floor() { return priceFloorParams == null ? 0 : priceFloorParams.highest(); }

    /**
     * Both calls only record the outcome in a private field in this stub, whereas BidMachine
     * reports the mediation win or loss for the request.
     */
    public void notifyMediationWin() { mediationResult = "win"; }

    public void notifyMediationLoss(String winnerNetwork, Double winnerPrice) {
        mediationResult = "loss to " + winnerNetwork + " at " + winnerPrice;
    }

    public abstract static class Builder<SelfT extends Builder<SelfT, RequestT>, RequestT extends AdRequest> {
        PriceFloorParams priceFloorParams;
        CustomParams customParams;

        @SuppressWarnings("unchecked")
        public SelfT setPriceFloorParams(PriceFloorParams params) {
            priceFloorParams = params;
            return (SelfT) this;
        }

        @SuppressWarnings("unchecked")
        public SelfT setCustomParams(CustomParams params) {
            customParams = params;
            return (SelfT) this;
        }

        public abstract RequestT build();
    }
}
