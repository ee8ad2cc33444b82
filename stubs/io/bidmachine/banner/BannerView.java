/* Stand-in for BidMachine's BannerView: load (see StandIn) reports loaded then the impression, or the failure. */
package io.bidmachine.banner;

import android.content.Context;
import android.widget.FrameLayout;

import io.bidmachine.StandIn;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
    private BannerListener listener;
    private AuctionResult auctionResult;
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
    }

    public void setListener(BannerListener listener) { this.listener = listener; }

    public AuctionResult getAuctionResult() { return auctionResult; }

    public void load(BannerRequest request) {
        StandIn.load(request, new StandIn.Result() {
            @Override
            public void loaded(AuctionResult result) {
                if (destroyed) return;
                auctionResult = result;
                if (listener == null) return;
                listener.onAdLoaded(BannerView.this);
                // Here the impression follows loaded at once, whether or not the view is on
                // screen, whereas BidMachine reports it when the banner is shown.
                listener.onAdImpression(BannerView.this);
            }

            @Override
            public void failed(BMError error) {
                if (!destroyed && listener != null) listener.onAdLoadFailed(BannerView.this, error);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
