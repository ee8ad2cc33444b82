/* Stand-in for BidMachine's RewardedAd (see FullScreenAd): the reward comes before closed. */
package io.bidmachine.rewarded;

import android.content.Context;

import io.bidmachine.FullScreenAd;
import io.bidmachine.utils.BMError;

public class RewardedAd extends FullScreenAd<RewardedAd, RewardedRequest> {
    private RewardedListener listener;

    public RewardedAd(Context context) {}

    public RewardedAd setListener(RewardedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override protected void loaded() { if (listener != null) listener.onAdLoaded(this); }
    @Override protected void failed(BMError error) { if (listener != null) listener.onAdLoadFailed(this, error); }
    @Override protected void showFailed(BMError error) { if (listener != null) listener.onAdShowFailed(this, error); }

    @Override
    protected void onShown() {
        if (listener == null) return;
        listener.onAdImpression(this);
        listener.onAdRewarded(this);
        listener.onAdClosed(this, true);
    }
}
