/*
 * Stand-in base of BidMachine's interstitial and rewarded ads: load (see StandIn) reports loaded or
 * failed; show reports the impression, the reward for rewarded ads, then closed (finished).
 */
package io.bidmachine;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public abstract class FullScreenAd<SelfT, RequestT extends AdRequest> {
    private AuctionResult auctionResult;
    private boolean shown;
    private boolean destroyed;

    public AuctionResult getAuctionResult() { return auctionResult; }

    public boolean canShow() { return auctionResult != null && !shown && !destroyed; }

    /**
     * Always false in this stub, so onAdExpired is never called, whereas a loaded BidMachine ad
     * expires after a while.
     */
    public boolean isExpired() { return false; }

    protected abstract void loaded();

    protected abstract void failed(BMError error);

    protected abstract void onShown();

    protected abstract void showFailed(BMError error);

    @SuppressWarnings("unchecked")
    public SelfT load(RequestT request) {
        StandIn.load(request, new StandIn.Result() {
            @Override
            public void loaded(AuctionResult result) {
                if (destroyed) return;
                auctionResult = result;
                shown = false;
                FullScreenAd.this.loaded();
            }

            @Override
            public void failed(BMError error) {
                if (!destroyed) FullScreenAd.this.failed(error);
            }
        });
        return (SelfT) this;
    }

    public void show() {
        boolean ready = canShow();
        shown = true;
        StandIn.post(() -> {
            if (destroyed) return;
            if (ready) onShown();
            else showFailed(new BMError(108, "The ad is not loaded or was already shown"));
        });
    }

    public void destroy() { destroyed = true; }
}
